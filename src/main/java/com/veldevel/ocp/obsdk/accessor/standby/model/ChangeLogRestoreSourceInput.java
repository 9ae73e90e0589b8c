package com.veldevel.ocp.obsdk.accessor.standby.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A new log restore source for a standby tenant: its primary over the network (access points and
 * a login of the primary), or the primary's log backup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogRestoreSourceInput {

    private LogTransportMode logTransportMode;

    /** The primary tenant's name. */
    private String primaryTenant;

    private String primaryUsername;

    private String primaryPassword;

    private List<ObAccessPoint> accessPointList;

    private String logBackupUrl;

    /** Replay delay; null keeps the current one. */
    private Long recoveryDelaySeconds;
}
