package com.veldevel.ocp.common.sql;

import java.util.Locale;

/**
 * Kinds of SQL statements, named after their first keyword; SELECT_FOR_UPDATE is a locking SELECT,
 * and DESC/DESCRIBE count as EXPLAIN.
 */
public enum SqlType {
    SELECT,
    SELECT_FOR_UPDATE,
    INSERT,
    UPDATE,
    DELETE,
    REPLACE,
    MERGE,
    EXPLAIN,
    SHOW,
    USE,
    SET,
    COMMIT,
    ROLLBACK,
    SAVEPOINT,
    RELEASE,
    BEGIN,
    START,
    CREATE,
    ALTER,
    DROP,
    TRUNCATE,
    RENAME,
    COMMENT,
    GRANT,
    REVOKE,
    AUDIT,
    NOAUDIT,
    CALL,
    DO,
    HANDLER,
    LOAD,
    LOCK,
    UNLOCK,
    KILL,
    FLUSH,
    ANALYZE,
    OPTIMIZE,
    PURGE,
    FLASHBACK,
    PREPARE,
    EXECUTE,
    DEALLOCATE,
    XA,
    HELP,
    OTHER;

    /**
     * The type of a name or first keyword, any case; OTHER for anything else (also null).
     */
    public static SqlType fromValue(String value) {
        if (value == null) {
            return OTHER;
        }
        String name = value.trim().toUpperCase(Locale.ROOT);
        if (name.equals("DESC") || name.equals("DESCRIBE")) {
            return EXPLAIN;
        }
        for (SqlType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return OTHER;
    }
}
