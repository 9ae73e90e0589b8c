/*
 * Describes one tablespace by id and name; encryptionName tells encrypted tablespaces from plain
 * ones.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTablespace {

    private Long tablespaceId;

    private String tablespaceName;

    /** the encryption algorithm, null when not encrypted */
    private String encryptionName;
}
