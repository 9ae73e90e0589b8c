package com.veldevel.ocp.core.metadb;

import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;

/**
 * The metadb's MariaDB dialect, with enum columns (@Enumerated STRING) as plain varchar instead of
 * native enum(...) types: ddl-auto=update never alters a column, so a native enum would reject a
 * constant added to the Java enum after the table was created.
 */
public class MetadbDialect extends MariaDBDialect {

    public MetadbDialect() {
        super();
    }

    public MetadbDialect(DialectResolutionInfo info) {
        super(info);
    }

    @Override
    public String getEnumTypeDeclaration(String name, String[] values) {
        return "varchar(64)";
    }
}
