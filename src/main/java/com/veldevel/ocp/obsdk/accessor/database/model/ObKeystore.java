package com.veldevel.ocp.obsdk.accessor.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The keystore of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObKeystore {

    private Long keystoreId;

    private String keystoreName;

    /** 0 while no master key was generated */
    private Long masterKeyId;

    /** 0 closed, 1 open */
    private Long status;
}
