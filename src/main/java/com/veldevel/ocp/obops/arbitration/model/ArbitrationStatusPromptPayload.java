package com.veldevel.ocp.obops.arbitration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What the status analysis of an arbitration service hands to the AI analyzer. */
@Data
@NoArgsConstructor
public class ArbitrationStatusPromptPayload {

    private String content;
    private String arbitrationAddress;
    private String currentStatus;
    private String exceptionType;
    private String reason;
    private String solution;
    private String diagnosisMessage;

    public ArbitrationStatusPromptPayload(String content) {
        this.content = content;
    }
}
