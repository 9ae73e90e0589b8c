package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.database.model.ObEncryptedTable;

import java.util.List;

/**
 * Databases, tablespaces and the keystore of the tenant.
 */
public interface ObjectAccessor {

    List<String> listDatabases();

    void createTablespace(String name, String encryptionAlgorithm);

    List<ObEncryptedTable> listEncryptedTables(Long tablespaceId);

    void createKeystore(String keystoreName, String password);

    void openKeystore(String password);

    /** Generates a new master key; the password of the keystore, null for the default keystore. */
    void generateMasterKey(String password);

    /** Loads the built-in spatial reference systems into the tenant; those already present are kept. */
    void importSrsInfo();
}
