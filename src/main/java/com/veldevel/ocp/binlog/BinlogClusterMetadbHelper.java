/*
 * Reads binlog cluster rows to show which tenants hold binlog cluster metadata, either for all
 * tenants at once or for a single tenant.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.core.metadb.repo.binlog.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogClusterRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Which binlog clusters keep their metadata in which tenants.
 */
@Component
public class BinlogClusterMetadbHelper {

    @Autowired
    private BinlogClusterRepository binlogClusterRepository;

    /** Binlog cluster names by metadb tenant id. */
    public Map<Long, List<String>> listAllBinlogClusterMetadbRelation() {
        // Clusters with no metadb tenant id are left out, and the rest are grouped by that id with
        // names in repository order. For example, clusters a and b on tenant 5 give {5=[a, b]}.
        Map<Long, List<String>> relation = new HashMap<>();
        binlogClusterRepository.findAll().stream().filter(c -> c.getMetadbTenantId() != null)
                .forEach(c -> relation.computeIfAbsent(c.getMetadbTenantId(), k -> new ArrayList<>()).add(c.getName()));
        return relation;
    }

    /**
     * Names of the clusters whose metadata lives in the given tenant, sorted by name; empty when
     * there are none.
     */
    public List<String> listBinlogClusterNamesUsingTenantAsMetadb(Long tenantId) {
        return binlogClusterRepository.findByMetadbTenantIdOrderByName(tenantId).stream()
                .map(BinlogClusterEntity::getName).collect(Collectors.toList());
    }
}
