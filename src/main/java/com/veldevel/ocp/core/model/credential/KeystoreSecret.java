package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Keystore of an Oracle mode tenant and its password.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeystoreSecret {

    private String keystore;
    private String password;
}
