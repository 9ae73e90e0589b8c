package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What the status analysis of a cluster hands to the AI analyzer: the user's question plus the facts. */
@Data
@NoArgsConstructor
public class ClusterStatusPromptPayload {

    private String content;
    private String clusterName;
    private String clusterVersion;
    private String currentStatus;
    private String exceptionType;
    private String reason;
    private String solution;
    private String diagnosisMessage;

    public ClusterStatusPromptPayload(String content) {
        this.content = content;
    }
}
