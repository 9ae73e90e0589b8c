/*
 * Immutable snapshot of an OceanBase error: connection properties, SQL and arguments, SQL state,
 * error code, message and trace id. fromOceanBaseException fills these through the package-private
 * builder. The obError, data and clusterEntity fields are then attached with the generated
 * with-methods, each of which returns a modified copy. The nullable getters read arguments and
 * data entries, and they resolve an obTenantId found in data to a tenant of the attached cluster.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Value;
import lombok.With;

@Value
@Builder(access = AccessLevel.PACKAGE)
public class ObErrorContext {

    ConnectProperties connectProperties;
    String sql;
    Object[] args;
    String sqlState;
    int errorCode;
    String message;
    String traceId;
    @With
    ObErrors obError;
    @With
    Map<String, String> data;
    @With
    ObClusterEntity clusterEntity;

    public static ObErrorContext fromOceanBaseException(OceanBaseException e) {
        return ObErrorContext.builder()
                .connectProperties(e.getConnectProperties())
                .sql(e.getSql())
                .args(e.getArgs())
                .sqlState(e.getSqlState())
                .errorCode(e.getErrorCode())
                .message(e.getMessage())
                .traceId(e.getTraceId())
                .build();
    }

    @Nullable
    public Object getArg(int index) {
        // Returns null when there are no arguments or the index is at or past the end.
        if (args != null && index < args.length) {
            return args[index];
        }
        return null;
    }

    @Nullable
    public String getData(String key) {
        if (data != null) {
            return data.get(key);
        }
        return null;
    }

    @Nullable
    public String getTenantByObTenantId(String obTenantIdStr) {
        if (obTenantIdStr == null) {
            return null;
        }
        // Without a cluster to look in, the raw id string is returned unchanged rather than a
        // name.
        if (clusterEntity == null) {
            return obTenantIdStr;
        }
        long obTenantId;
        try {
            obTenantId = Long.parseLong(obTenantIdStr);
        } catch (NumberFormatException e) {
            // A non-numeric id such as "abc" yields null, not the raw string.
            return null;
        }
        List<ObTenantEntity> tenantEntities = clusterEntity.getTenants();
        // 错误信息中的 obTenantId 可能比租户的 obTenantId 小 1
        Optional<ObTenantEntity> tenantEntity = tenantEntities.stream().filter(t ->
                t.getObTenantId() == obTenantId || t.getObTenantId() == obTenantId + 1
        ).findFirst();
        return tenantEntity.map(t -> String.format("%s:%d", t.getName(), t.getObTenantId())).orElse(null);
    }

    @Nullable
    public String getTenant() {
        String obTenantId = getData("obTenantId");
        if (obTenantId != null) {
            return getTenantByObTenantId(obTenantId);
        }
        return null;
    }

}
