package com.veldevel.ocp.obsdk.operator.cluster.model;

import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether and how the cluster can switch over, as the cluster reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwitchOverInfo {

    /** e.g. "TO STANDBY", "NOT ALLOWED" */
    private String switchoverStatus;

    private String switchoverInfo;

    public SwitchOverStatus getStatus() {
        return SwitchOverStatus.fromValue(switchoverStatus);
    }
}
