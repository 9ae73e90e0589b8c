/*
 * Nests a list of audit rules as public fields, each with a type, a success condition, and a
 * statement or object scope.
 */
package com.veldevel.ocp.obops.audit.param;

import java.util.List;

public class ObOracleAuditConfigRequest {

    public List<Entry> entries;

    public static class Entry {
        /** AUDIT or NOAUDIT. */
        public String type;
        public Whenever whenever;
        public Statement statement;
        public AuditObject object;
    }

    public static class Whenever {
        /**
         * A Boolean wrapper, so null is a third state besides true and false.
         */
        public Boolean successful;
    }

    public static class Statement {
        public Boolean all;
        public String operation;
        public String byUser;
    }

    public static class AuditObject {
        public Boolean all;
        public String operation;
        public String owner;
        public String name;
    }
}
