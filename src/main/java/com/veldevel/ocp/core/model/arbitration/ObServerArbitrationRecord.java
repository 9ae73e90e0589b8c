package com.veldevel.ocp.core.model.arbitration;

import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The last active and inactive times (epoch seconds) an ob server reported to arbitration.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"clusterId", "address"})
public class ObServerArbitrationRecord {

    private Long clusterId;
    private String address;
    private Long lastActiveTime;
    private Long lastInactiveTime;

    public ObServerArbitrationRecord(ObServerArbitrationStatusEntity status) {
        this.clusterId = status.getClusterId();
        this.address = status.getAddress();
    }

    /** True when the server was last reported inactive. */
    public boolean isInactive() {
        return lastInactiveTime != null && (lastActiveTime == null || lastInactiveTime > lastActiveTime);
    }
}
