package com.veldevel.ocp.obsdk.accessor.audit.model;

/**
 * Object audit options (AUDIT option ON owner.object), with the abbreviation the audit views use.
 */
public enum ObOracleAuditObjectOption {
    ALTER("ALT"),
    AUDIT("AUD"),
    COMMENT("COM"),
    DELETE("DEL"),
    EXECUTE("EXE"),
    GRANT("GRA"),
    INDEX("IND"),
    INSERT("INS"),
    LOCK("LOC"),
    RENAME("REN"),
    SELECT("SEL"),
    UPDATE("UPD"),
    FLASHBACK("FBK"),
    READ("REA");

    public final String abbreviation;

    ObOracleAuditObjectOption(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public static ObOracleAuditObjectOption from(String text) {
        return valueOf(text.trim().toUpperCase());
    }
}
