/*
 * Keeps the mc_ob_tenant rows and answers questions about the standby graph they form, where a row
 * may point at its primary by platform cluster id and tenant id. Lookups by cluster name return
 * the first matching row, while lookups and updates by platform cluster and tenant id use the row
 * that key selects. findRootPrimaryTenant climbs the primary links,
 * listAllTenantsInSameStandbyRelation walks down again from that root, and
 * analyzeTenantServiceNameStatus uses the result to judge whether an unrelated tenant holds a
 * service name.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.mc.repository.McObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.mc.repository.McObTenantRepository;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The multi-cluster tenant records (table mc_ob_tenant), one per platform cluster and local tenant
 * id; a standby points to its primary by (primaryTenantOcpClusterId, primaryTenantId).
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McObTenantOperationManager {

    @Autowired
    private McObTenantRepository repository;
    @Autowired
    private McObClusterRepository clusterRepository;

    /** Null when there is none. */
    public McObTenant getMcObTenant(String clusterName, String tenantName) {
        return first(repository.findByClusterNameAndTenantName(clusterName, tenantName));
    }

    /** By cluster name and local tenant id; null when there is none. */
    public McObTenant getMcObTenant(String clusterName, Long tenantId) {
        return first(repository.findByClusterNameAndTenantId(clusterName, tenantId));
    }

    /** Null when there is none. */
    public McObTenant getMcObTenant(Long ocpClusterId, Long tenantId) {
        return repository.findByOcpClusterIdAndTenantId(ocpClusterId, tenantId).map(McObTenantOperationManager::toModel)
                .orElse(null);
    }

    /** Adds the record, or replaces the one with the same platform cluster and tenant id. */
    public void saveMcObTenant(McObTenant tenant) {
        // The platform cluster id and tenant id pick the row to overwrite; every other property
        // comes from the model through copyProperties, nulls included.
        McObTenantEntity entity = repository.findByOcpClusterIdAndTenantId(tenant.getOcpClusterId(), tenant.getTenantId())
                .orElseGet(McObTenantEntity::new);
        BeanUtils.copyProperties(tenant, entity);
        repository.save(entity);
    }

    public void deleteMcObTenants(Long ocpClusterId, List<Long> tenantIds) {
        repository.deleteByOcpClusterIdAndTenantIdIn(ocpClusterId, tenantIds);
    }

    public List<McObTenant> listAllMcObTenants() {
        return toModels(repository.findAll());
    }

    public List<McObTenant> listMcObTenantByOcpClusterId(Long ocpClusterId) {
        return toModels(repository.findByOcpClusterId(ocpClusterId));
    }

    public List<McObTenant> listMcObTenantByTenantKeys(Set<McTenantKey> keys) {
        // Loads every row and filters in memory by the key built from each tenant, so the cost
        // grows with the whole table rather than with the number of keys.
        return listAllMcObTenants().stream().filter(t -> keys.contains(McTenantKey.keyOf(t)))
                .collect(Collectors.toList());
    }

    public List<McObTenant> listMcObTenantByServiceName(String serviceName) {
        return toModels(repository.findByServiceName(serviceName));
    }

    /** The direct standbys of a tenant. */
    public List<McObTenant> listMcObTenantByPrimaryTenant(Long primaryOcpClusterId, Long primaryTenantId) {
        return toModels(repository.findByPrimaryTenantOcpClusterIdAndPrimaryTenantId(primaryOcpClusterId,
                primaryTenantId));
    }

    /** Tenants of the clusters recorded with this obClusterId that have this ob tenant id. */
    public List<McObTenant> listMcObTenantByObClusterIdAndObTenantId(Long obClusterId, Long obTenantId) {
        List<McObClusterEntity> clusters = clusterRepository.findByObClusterId(obClusterId);
        Set<String> names = clusters.stream().map(McObClusterEntity::getObClusterName).collect(Collectors.toSet());
        // No cluster row has this obClusterId, so no tenant can match and the tenant query is
        // skipped.
        if (names.isEmpty()) {
            return new ArrayList<>();
        }
        // A name alone is not enough: a tenant is kept only when some cluster row with this
        // obClusterId also has the tenant's platform cluster id. This keeps out a same-named
        // cluster that another platform cluster recorded under a different obClusterId.
        return toModels(repository.findByClusterNameInAndObTenantId(names, obTenantId)).stream()
                .filter(t -> clusters.stream().anyMatch(c -> c.getObClusterName().equals(t.getClusterName())
                        && Objects.equals(c.getOcpClusterId(), t.getOcpClusterId())))
                .collect(Collectors.toList());
    }

    /**
     * The top of the tenant's primary chain: the tenant itself when it has no recorded primary; null
     * when the tenant is not recorded.
     */
    public McObTenant findRootPrimaryTenant(String clusterName, Long tenantId) {
        McObTenant tenant = getMcObTenant(clusterName, tenantId);
        // The seen set stops a loop of primary links at the first key seen twice. For A pointing
        // to B and B back to A, starting at A: the set takes A, the climb moves to B, the set
        // takes B, the climb moves to A, adding A fails, and A is returned.
        Set<McTenantKey> seen = new HashSet<>();
        while (tenant != null && tenant.hasPrimaryInfo() && seen.add(McTenantKey.keyOf(tenant))) {
            McObTenant primary = getMcObTenant(tenant.getPrimaryTenantOcpClusterId(), tenant.getPrimaryTenantId());
            // A primary with no record ends the climb, so the last recorded tenant counts as the
            // root.
            if (primary == null) {
                break;
            }
            tenant = primary;
        }
        return tenant;
    }

    /** The root primary of the tenant and every tenant below it, root first. */
    public List<McObTenant> listAllTenantsInSameStandbyRelation(String clusterName, Long tenantId) {
        McObTenant root = findRootPrimaryTenant(clusterName, tenantId);
        List<McObTenant> result = new ArrayList<>();
        if (root == null) {
            return result;
        }
        result.add(root);
        // The list doubles as a breadth-first queue that grows while it is walked, so standbys of
        // standbys are reached. contains relies on McObTenant equality, which compares only the
        // platform cluster id and tenant id, so a tenant reached twice is added once.
        for (int i = 0; i < result.size(); i++) {
            McObTenant t = result.get(i);
            listMcObTenantByPrimaryTenant(t.getOcpClusterId(), t.getTenantId()).stream()
                    .filter(s -> !result.contains(s)).forEach(result::add);
        }
        return result;
    }

    /**
     * VALID unless another tenant outside the tenant's standby relation holds the service name as
     * valid (tenants of one relation share it).
     */
    public ServiceNameStatus analyzeTenantServiceNameStatus(String clusterName, Long tenantId, TenantRole role,
            String serviceName) {
        // A null or empty service name can't clash, so it is VALID straight away.
        if (StringUtils.isEmpty(serviceName)) {
            return ServiceNameStatus.VALID;
        }
        List<McObTenant> relation = listAllTenantsInSameStandbyRelation(clusterName, tenantId);
        // A tenant conflicts only when it holds the name as VALID, lies outside the relation, and
        // is not the tenant being judged (matched by cluster name and tenant id). For example, a
        // standby of the same root that shares the name gives VALID, while an unrelated tenant
        // holding it as VALID gives DISABLED.
        boolean conflict = listMcObTenantByServiceName(serviceName).stream()
                .anyMatch(t -> t.hasValidServiceName() && !relation.contains(t)
                        && !(clusterName.equals(t.getClusterName()) && tenantId.equals(t.getTenantId())));
        return conflict ? ServiceNameStatus.DISABLED : ServiceNameStatus.VALID;
    }

    public void updatePrimaryTenant(Long ocpClusterId, Long tenantId, Long primaryTenantOcpClusterId,
            Long primaryTenantId) {
        update(ocpClusterId, tenantId, e -> {
            e.setPrimaryTenantOcpClusterId(primaryTenantOcpClusterId);
            e.setPrimaryTenantId(primaryTenantId);
        });
    }

    public void updateTenantRole(Long ocpClusterId, Long tenantId, TenantRole role) {
        update(ocpClusterId, tenantId, e -> e.setRole(role));
    }

    public void updateServiceName(Long ocpClusterId, Long tenantId, String serviceName,
            ServiceNameStatus serviceNameStatus) {
        update(ocpClusterId, tenantId, e -> {
            e.setServiceName(serviceName);
            e.setServiceNameStatus(serviceNameStatus);
        });
    }

    private void update(Long ocpClusterId, Long tenantId, Consumer<McObTenantEntity> change) {
        // Does nothing when no row matches, so callers get no sign of a missing tenant.
        repository.findByOcpClusterIdAndTenantId(ocpClusterId, tenantId).ifPresent(e -> {
            change.accept(e);
            repository.save(e);
        });
    }

    private static McObTenant first(List<McObTenantEntity> entities) {
        // When several rows match, the first in repository order wins.
        return entities.isEmpty() ? null : toModel(entities.get(0));
    }

    private static List<McObTenant> toModels(List<McObTenantEntity> entities) {
        return entities.stream().map(McObTenantOperationManager::toModel).collect(Collectors.toList());
    }

    private static McObTenant toModel(McObTenantEntity entity) {
        McObTenant tenant = new McObTenant();
        BeanUtils.copyProperties(entity, tenant);
        return tenant;
    }
}
