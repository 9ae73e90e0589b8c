/*
 * Holds a tablespace's id, name and encryption algorithm, copied from the SDK's ObTablespace.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tablespace of a tenant with its encryption algorithm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Tablespace {

    private Long tablespaceId;
    private String tablespaceName;
    private String encryptionName;

    /**
     * A null tablespace yields null rather than an exception, so callers must handle a null
     * result.
     */
    public static Tablespace of(ObTablespace tablespace) {
        return tablespace == null ? null : Tablespace.builder().tablespaceId(tablespace.getTablespaceId())
                .tablespaceName(tablespace.getTablespaceName()).encryptionName(tablespace.getEncryptionName()).build();
    }
}
