package com.veldevel.ocp.obsdk.accessor.audit.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The audit settings of an Oracle-mode tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObOracleAuditStatus {

    private String auditTrail;

    private Boolean auditSysOperations;

    /** Default object options by abbreviation, e.g. "SEL" -> "S/S" (on success / on failure). */
    private Map<String, String> defOpts;

    private List<StatementAuditOption> stmtOpts;

    private List<ObjectAuditOption> objectOpts;

    /** A statement option audited for a user (null user: for all). */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StatementAuditOption {

        private String userName;

        private String auditOption;

        /** BY ACCESS, or NOT SET */
        private String success;

        private String failure;
    }

    /** The options audited on one object, by abbreviation as in defOpts. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ObjectAuditOption {

        private String owner;

        private String objectName;

        private String objectType;

        private Map<String, String> options;
    }
}
