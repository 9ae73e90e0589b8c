package com.veldevel.ocp.core.operation.status.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Why an object is in its current status: the localised reason and suggested action.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatusAnalysis {

    private String diagnosisType;

    private String reason;

    private String action;

    private Object diagnosisContent;
}
