package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditObjectOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatementOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditWhenever;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Audit of an Oracle-mode tenant: AUDIT/NOAUDIT statements and the audit views. audit is true for
 * AUDIT and false for NOAUDIT; a null whenever covers both outcomes.
 */
public interface ObOracleAuditAccessor {

    /** Trail records in [startTime, endTime), optionally of one user and action, newest first. */
    List<ObOracleAuditTrail> listTrails(OffsetDateTime startTime, OffsetDateTime endTime, String username,
            String actionName, Long limit, Long offset);

    /** The default object audit options, by option abbreviation (e.g. "SEL" -> "S/S"). */
    Map<String, String> getDefAuditOpts();

    List<ObOracleAuditStatus.StatementAuditOption> listStmtAuditOpts();

    List<ObOracleAuditStatus.ObjectAuditOption> listObjectAuditOpts();

    /** AUDIT ALL STATEMENTS [BY users]. */
    void auditAll(boolean audit, List<String> users, ObOracleAuditWhenever whenever);

    void audit(boolean audit, List<ObOracleAuditStatementOption> options, List<String> users,
            ObOracleAuditWhenever whenever);

    /** AUDIT ALL ON owner.object, or ON DEFAULT when owner is null and object is "DEFAULT". */
    void auditAll(boolean audit, String owner, String object, ObOracleAuditWhenever whenever);

    void audit(boolean audit, List<ObOracleAuditObjectOption> options, String owner, String object,
            ObOracleAuditWhenever whenever);
}
