package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.parameter.param.TenantParameterParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Request to create a standby of a primary tenant in a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateStandbyTenantParam {

    private Long primaryTenantId;
    /** The platform instance owning the primary (multi-cluster mode). */
    private Long primaryOcpClusterId;
    private String name;
    /** Taken from the primary. */
    private TenantMode mode;
    private String primaryZone;
    private List<CreateTenantParam.ZoneParam> zones;
    private List<TenantParameterParam> parameters;
    private LogTransportMode logTransportMode;
    private LoadType loadType;
    @Builder.Default
    private Boolean enableArbitration = false;
    private String serviceName;
    private BackupConfigParam backupConfig;
    private Long recoveryDelaySeconds;
    /** Network mode: restore the standby from the primary's backup instead of creating it directly. */
    private Boolean restoreFromBackup;
    /** Network mode: create the standby directly from the primary's logs; fails when that is not possible. */
    private Boolean forceDirectlyCreate;
    @ToString.Exclude
    private String standbyROPassword;
    @ToString.Exclude
    private String primaryRootPassword;

    public boolean restoreNetworkStandby() {
        return LogTransportMode.NETWORK.equals(logTransportMode) && Boolean.TRUE.equals(restoreFromBackup);
    }

    public boolean forceDirectlyCreateNetworkStandby() {
        return LogTransportMode.NETWORK.equals(logTransportMode) && Boolean.TRUE.equals(forceDirectlyCreate);
    }
}
