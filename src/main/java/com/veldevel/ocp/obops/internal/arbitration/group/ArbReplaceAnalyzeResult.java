/*
 * Pairs a cluster with the arbitration service chosen to replace its current one; both fields stay
 * null when no candidate qualifies for that cluster.
 */
package com.veldevel.ocp.obops.internal.arbitration.group;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ArbReplaceAnalyzeResult {

    private ObClusterEntity obCluster;

    private ArbitrationServiceEntity targetArbitration;

}
