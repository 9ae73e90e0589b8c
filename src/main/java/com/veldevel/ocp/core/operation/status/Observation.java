package com.veldevel.ocp.core.operation.status;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Something seen about an object when its status changed (e.g. the server process is gone).
 */
public interface Observation {

    String getType();

    Object getContent();

    ObservationAnalysis analyze();

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    class ObservationAnalysis {

        private String reasonKey;

        private Object[] reasonArgs;

        private String actionKey;

        private Object[] actionArgs;
    }
}
