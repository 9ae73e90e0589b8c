package com.veldevel.ocp.core.common;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a pre-check that collects every failure instead of stopping at the first.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommonCheckResult {

    @Builder.Default
    private boolean valid = true;

    @Builder.Default
    private List<CheckErrorItem> errors = new ArrayList<>();

    /**
     * Records a failure with its error code and the objects it concerns (may be null).
     */
    public void invalid(String errorCode, Object data) {
        valid = false;
        errors.add(CheckErrorItem.builder().errorCode(errorCode).data(data).build());
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckErrorItem {

        private String errorCode;

        private String errorMessage;

        private Object data;
    }
}
