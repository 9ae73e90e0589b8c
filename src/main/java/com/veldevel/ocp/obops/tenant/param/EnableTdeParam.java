/*
 * Lombok data holder pairing a secret type, kept as a plain string, with a KmsTdeInfo; unset
 * fields stay null.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.obops.tenant.model.KmsTdeInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnableTdeParam {

    /** A SecretKeyType value. */
    private String tdeSecretType;
    private KmsTdeInfo kmsInfo;
}
