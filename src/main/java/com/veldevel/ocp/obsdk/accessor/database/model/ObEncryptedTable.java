/*
 * Describes one table in an encrypted tablespace; tablespaceId is the same id that
 * listEncryptedTables filters by.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table stored in an encrypted tablespace.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObEncryptedTable {

    private Long tableId;

    private String tableName;

    private String databaseName;

    private Long tablespaceId;

    private String encryptionName;

    private String status;
}
