/*
 * Holds one encrypted table as a plain value, copied field by field from the SDK's
 * ObEncryptedTable.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.accessor.database.model.ObEncryptedTable;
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
public class EncryptedTable {

    private Long tableId;
    private String tableName;
    private String databaseName;
    private String encryptionName;

    /**
     * The argument must not be null: unlike Tablespace.of, there is no null check, so the getter
     * calls would throw NullPointerException.
     */
    public static EncryptedTable of(ObEncryptedTable table) {
        return EncryptedTable.builder().tableId(table.getTableId()).tableName(table.getTableName())
                .databaseName(table.getDatabaseName()).encryptionName(table.getEncryptionName()).build();
    }
}
