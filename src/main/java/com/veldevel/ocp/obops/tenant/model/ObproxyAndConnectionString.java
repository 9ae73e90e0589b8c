/*
 * Builds the connection entries of a tenant through static factories, one for each Type. OBPROXY
 * entries carry the proxy's address and port, DIRECT entries carry only a string, and CUSTOM
 * entries take their string from a stored entity. Both boolean flags default to false.
 * forServiceName is set only by obproxyForServiceName, and forBinlogService only through the
 * three-argument obproxy.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import java.util.function.Function;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A connection string (or url) template of a tenant, through a proxy address, directly to an
 * observer, or entered by a user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyAndConnectionString {

    public enum Type {
        OBPROXY, DIRECT, CUSTOM
    }

    private Type type;
    private String obproxyAddress;
    private Integer obproxyPort;
    private String connectionString;
    /** Connects by the tenant's service name rather than its name. */
    private boolean forServiceName;
    /** The proxy serves the tenant's binlog service. */
    private boolean forBinlogService;

    /**
     * The other two obproxy factories delegate to this one. The address and port are read from ap,
     * so ap must not be null.
     */
    public static ObproxyAndConnectionString obproxy(ObproxyAddressAndPortWrapper ap, String connectionString,
            boolean forBinlogService) {
        return ObproxyAndConnectionString.builder().type(Type.OBPROXY).obproxyAddress(ap.getAddress())
                .obproxyPort(ap.getPort()).connectionString(connectionString).forBinlogService(forBinlogService)
                .build();
    }

    /**
     * The caller's function builds the string from the proxy address and port. The resulting entry
     * is never marked for the binlog service.
     */
    public static ObproxyAndConnectionString obproxy(ObproxyAddressAndPortWrapper ap,
            Function<ObproxyAddressAndPortWrapper, String> template) {
        return obproxy(ap, template.apply(ap), false);
    }

    /**
     * Builds through obproxy and then sets forServiceName, because the builder chain in obproxy
     * never sets that flag.
     */
    public static ObproxyAndConnectionString obproxyForServiceName(ObproxyAddressAndPortWrapper ap,
            String connectionString) {
        ObproxyAndConnectionString result = obproxy(ap, connectionString, false);
        result.setForServiceName(true);
        return result;
    }

    public static ObproxyAndConnectionString direct(String connectionString) {
        return ObproxyAndConnectionString.builder().type(Type.DIRECT).connectionString(connectionString).build();
    }

    public static ObproxyAndConnectionString fromObTenantConnectionStringEntity(ObTenantConnectionStringEntity e) {
        return ObproxyAndConnectionString.builder().type(Type.CUSTOM).connectionString(e.getConnectionString())
                .build();
    }
}
