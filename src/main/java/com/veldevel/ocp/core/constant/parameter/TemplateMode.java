package com.veldevel.ocp.core.constant.parameter;

/**
 * Cluster deployments a parameter template is meant for.
 */
public enum TemplateMode {
    DISTRIBUTED_SHARED_NOTHING,
    STANDALONE
}
