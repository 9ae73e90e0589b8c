package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What the status analysis of a tenant hands to the AI analyzer: the user's question plus the facts. */
@Data
@NoArgsConstructor
public class TenantStatusPromptPayload {

    private String content;
    private String clusterName;
    private String clusterVersion;
    private String tenantName;
    private String currentStatus;
    private String exceptionType;
    private String reason;
    private String solution;
    private String diagnosisMessage;

    public TenantStatusPromptPayload(String content) {
        this.content = content;
    }
}
