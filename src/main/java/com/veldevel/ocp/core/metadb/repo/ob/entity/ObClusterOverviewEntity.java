package com.veldevel.ocp.core.metadb.repo.ob.entity;

/**
 * Names the cluster as the target type of hierarchy properties: only its simple name is used, as
 * the stored key. The cluster rows themselves are read through {@link ObClusterOverview}.
 */
public final class ObClusterOverviewEntity {

    private ObClusterOverviewEntity() {}
}
