package com.veldevel.ocp.core.constant.parameter;

/**
 * State of a collection pipeline of the host agent, as its config value.
 */
public enum PipelineStatus {
    ACTIVE("active"),
    INACTIVE("inactive");

    private final String status;

    PipelineStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
