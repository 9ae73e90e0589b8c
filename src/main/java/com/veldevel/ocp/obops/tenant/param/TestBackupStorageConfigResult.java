/*
 * Collects backup storage check failures. The storage type is set at construction, and each
 * addInvalidResult call appends one PreCheckResult and clears valid.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of testing a backup storage from the observer hosts: valid until a problem is added.
 */
@Data
@NoArgsConstructor
public class TestBackupStorageConfigResult {

    private BackupStorageType backupStorageType;
    /**
     * Starts true with either constructor, since field initializers run before constructor bodies.
     */
    private Boolean valid = true;
    private List<PreCheckResult> invalidResults = new ArrayList<>();

    public TestBackupStorageConfigResult(BackupStorageType backupStorageType) {
        this.backupStorageType = backupStorageType;
    }

    /**
     * errorCode must not be null, since only errorCode.getCode() is stored in the result.
     */
    public void addInvalidResult(ErrorCode errorCode, String errorMessage, Object... args) {
        invalidResults.add(PreCheckResult.builder().errorCode(errorCode.getCode()).errorMessage(errorMessage)
                .args(args).build());
        valid = false;
    }
}
