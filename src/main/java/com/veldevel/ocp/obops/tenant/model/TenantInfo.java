/*
 * Extends Tenant with details read from the cluster. Through callSuper, equals, hashCode and
 * toString also cover the Tenant fields. It has only a no-arg constructor and setters, because the
 * parent's builder does not know these fields.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Tenant detail: the tenant plus what is read from the ob cluster (zones, units, charset,
 * whitelist, log restore and backup state, connection strings).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TenantInfo extends Tenant {

    private List<TenantZone> zones;
    private String whitelist;
    private String charset;
    private String collation;
    private Boolean oraclePrivilegeManagementSupported;
    private Long arbitrationServiceId;
    private List<Long> degradedLsIdList;
    private Boolean sqlAuditEnabled;
    /**
     * Defaults to false rather than null when it is never set.
     */
    private Boolean deadLockDetectionEnabled = false;
    /**
     * Starts as an empty LogBackupInfo, so a reader gets an object with null fields instead of
     * null.
     */
    private LogBackupInfo logBackupInfo = new LogBackupInfo();
    private LogRestoreInfo logRestoreInfo;
    private TenantProtectionMode protectionMode;
    private TenantProtectionMode protectionLevel;
    private List<ObproxyAndConnectionString> obproxyAndConnectionStrings;
    private List<ZoneTenantResourceLimitInfo> tenantResourceLimits;
    private List<String> binlogClusterNamesUsingTenantAsMetadb;
    private ZoneDeployMode zoneDeployMode;
}
