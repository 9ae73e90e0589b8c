/*
 * Holds what a check of a primary tenant found before a standby is built from it. Lombok @Data
 * generates the accessors, equals and hashCode, and callers fill it field by field.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.obops.tenant.constants.StandbyROUserStatus;
import java.util.List;
import lombok.Data;

/**
 * What a primary tenant offers for creating a standby of it.
 */
@Data
public class CheckPrimaryTenantResult {

    private Long tenantId;
    private Boolean logBackupOn;
    private Boolean canRestoreTenant;
    private Boolean canVisitPrimaryBackupStorage;
    private Boolean logComplete;
    private String logStorageMode;
    /**
     * Data backup storage and log backup storage are kept in separate fields.
     */
    private BackupStorageInfo backupStorageBaseInfo;
    private BackupStorageInfo logBackupStorageBaseInfo;
    private List<ResourcePool> resourcePoolList;
    private String locality;
    private LoadType loadType;
    private StandbyROUserStatus standbyROUserStatus;
    private String jvmEnvStatus;
}
