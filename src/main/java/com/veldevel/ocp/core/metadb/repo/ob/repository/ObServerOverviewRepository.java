/*
 * Spring Data repository over the ObServerOverview entity. Its one query pairs each cluster id
 * with the minimum non-null server version string, so a cluster whose servers all lack a version
 * is absent from the result.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObServerOverviewRepository extends JpaRepository<ObServerOverview, Long> {

    /**
     * Cluster id with the lowest build version among its servers.
     */
    @Query("select new com.veldevel.ocp.common.lang.Pair(o.clusterId, min(o.version)) from ObServerOverview o"
        + " where o.version is not null group by o.clusterId")
    List<Pair<Long, String>> getClusterFullVersion();
}
