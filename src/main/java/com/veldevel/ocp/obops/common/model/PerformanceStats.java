/*
 * Five double figures with Lombok accessors; addFrom is the only logic, and it folds other figures
 * in place.
 */
package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/** Summable performance figures of a server, zone or cluster. */
@Data
public class PerformanceStats {

    private double qps;
    private double tps;
    private double sessionCount;
    private double activeSessionCount;
    private double unitNum;

    /**
     * Adds field by field into this object and leaves other untouched; e.g. 10 qps here plus 5 qps
     * in other leaves 15 qps here.
     */
    public void addFrom(PerformanceStats other) {
        // A null other adds nothing, so callers can sum without checking each part.
        if (other == null) {
            return;
        }
        qps += other.qps;
        tps += other.tps;
        sessionCount += other.sessionCount;
        activeSessionCount += other.activeSessionCount;
        unitNum += other.unitNum;
    }
}
