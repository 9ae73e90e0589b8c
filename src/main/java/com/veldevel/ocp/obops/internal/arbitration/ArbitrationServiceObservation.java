/*
 * Provides an Observation that marks an arbitration service whose process was found missing,
 * identified by a fixed type string and carrying no content. Its analysis supplies only the
 * message keys of a reason and a suggested action.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.core.operation.status.Observation;

public class ArbitrationServiceObservation {

    public static Observation arbitrationServiceProcessNotExist() {
        return new ArbitrationServiceProcessNotExist();
    }

    public static class ArbitrationServiceProcessNotExist implements Observation {
        @Override
        public String getType() {
            return "ARBITRATION_SERVICE_PROCESS_NOT_EXIST";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                .reasonKey("ocp.ops.status-analysis.observation.arbitration-service.process-not-exist.reason")
                .actionKey("ocp.ops.status-analysis.observation.arbitration-service.process-not-exist.action")
                .build();
        }

    }
}
