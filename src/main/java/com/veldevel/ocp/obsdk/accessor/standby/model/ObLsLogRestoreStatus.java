/*
 * Reports how far one log stream has replayed, by LSN and SCN, and whether its sync is healthy;
 * SyncStatus names the kind of failure.
 */
package com.veldevel.ocp.obsdk.accessor.standby.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How one log stream of a standby tenant replays its primary's log.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLsLogRestoreStatus {

    private Long tenantId;

    private Long lsId;

    private Long syncLsn;

    private Long syncScn;

    private SyncStatus syncStatus;

    private Long errCode;

    private String comment;

    public enum SyncStatus {
        NORMAL,
        SOURCE_HAS_A_GAP,
        STANDBY_LOG_NOT_MATCH,
        CHECK_USER_OR_PASSWORD,
        CHECK_NETWORK,
        RESTORE_SUSPEND,
        OTHER_ERROR;

        /**
         * Only NORMAL returns true; every other constant, RESTORE_SUSPEND included, returns false.
         */
        public boolean isNormal() {
            return this == NORMAL;
        }
    }
}
