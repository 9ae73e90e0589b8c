/*
 * Picks the minimum free disk size an arbitration setup needs, based on how many FULL replicas a
 * locality string names.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.util.LocalityUtils;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ArbitrationDiskRestriction {

    private Long minRemainDiskSize;

    private Integer fulReplicaCnt;

    public static ArbitrationDiskRestriction restriction(List<Long> restrictionSize, String locality) {
        ArbitrationDiskRestriction restriction = new ArbitrationDiskRestriction();
        int fullReplicaCnt = fullReplicaCnt(locality);
        restriction.setFulReplicaCnt(fullReplicaCnt);
        // Exactly two FULL replicas selects the first threshold; any other count, such as 3 or 0,
        // selects the second. The list therefore needs at least two elements.
        restriction.setMinRemainDiskSize(fullReplicaCnt == 2 ? restrictionSize.get(0) : restrictionSize.get(1));
        return restriction;
    }

    public boolean valid(Double availableDiskSize) {
        // The Long threshold is unboxed and widened to double for the comparison, so equal values
        // pass.
        return availableDiskSize >= minRemainDiskSize;
    }

    public static int fullReplicaCnt(String locality) {
        // Each map value is a replica type, and matching ignores case.
        Map<String, String> localityTypeMap = LocalityUtils.buildReplicaTypeMap(locality);
        int fullReplicaCnt = 0;
        for (String replicaType : localityTypeMap.values()) {
            if (replicaType.equalsIgnoreCase(ReplicaType.FULL.getValue())) {
                fullReplicaCnt++;
            }
        }
        return fullReplicaCnt;
    }
}
