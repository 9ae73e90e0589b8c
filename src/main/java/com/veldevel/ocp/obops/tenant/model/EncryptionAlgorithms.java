/*
 * Wraps a list of encryption algorithm names in one object.
 */
package com.veldevel.ocp.obops.tenant.model;

import java.util.List;
import lombok.Data;

@Data
public class EncryptionAlgorithms {

    private List<String> encryptionAlgorithms;
}
