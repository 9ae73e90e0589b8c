/*
 * Result of a backup operation: one entry per backup object, each with the ids of the tasks
 * started for it.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupCommonResponse {

    /**
     * The builder default keeps the list empty rather than null when no object results are added.
     */
    @Builder.Default
    private List<BackupObjectOpsResult> backupObjectOpsResultList = new ArrayList<>();

    /** The tasks started for one backup object. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BackupObjectOpsResult {
        private ObBackupObject obBackupObject;
        private List<Long> taskIdList;
    }
}
