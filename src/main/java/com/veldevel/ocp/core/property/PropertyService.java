/*
 * Reads and writes key/value settings through ConfigPropertyRepository, with saveProperty
 * upserting by key. The meta cluster name and the ops blacklist are both written through
 * saveProperty; the blacklist is a comma-joined string that getOpsBlacklist parses into an ordered
 * set and that is rewritten whole on each change.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.ConfigPropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.ConfigPropertyRepository;
import com.veldevel.ocp.core.metadb.repo.property.VisibleLevel;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Settings kept in the metadb (table config_property). PropertyManager reads them before the
 * values of application.properties.
 */
@Slf4j
@Service
public class PropertyService {

    public static final String META_CLUSTER_NAME = "ocp.meta.cluster.name";
    public static final String OPS_BLACKLIST_OB_CLUSTERS = "ocp.ops.blacklist.ob-clusters";

    @Autowired
    private ConfigPropertyRepository configPropertyRepository;

    public String getProperty(String key) {
        // Null when the key has no row, which PropertyManager.get takes as the signal to fall back
        // to the Environment.
        return configPropertyRepository.findByKey(key).map(ConfigPropertyEntity::getValue).orElse(null);
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveProperty(String key, String value, VisibleLevel visibleLevel) {
        // Reusing the row found for the key makes a second save of the same key update that row
        // instead of inserting another.
        ConfigPropertyEntity entity = configPropertyRepository.findByKey(key).orElseGet(ConfigPropertyEntity::new);
        entity.setKey(key);
        entity.setValue(value);
        entity.setVisibleLevel(visibleLevel);
        entity.setUpdateTime(OffsetDateTime.now());
        configPropertyRepository.save(entity);
        log.info("property saved, key={}", key);
    }

    /**
     * A null name clears the setting.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateMetaClusterName(String clusterName) {
        saveProperty(META_CLUSTER_NAME, clusterName == null ? "" : clusterName, VisibleLevel.PUBLIC);
    }

    /**
     * Clusters in the blacklist (the cluster holding the metadb itself) are kept away from risky
     * operations; the list is stored comma separated.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addObClusterToOpsBlacklist(String clusterName) {
        Set<String> names = getOpsBlacklist();
        // Set.add is false for a name already present, so the row is rewritten only on a real
        // change; insertion order is kept, e.g. "a,b" plus c stores "a,b,c".
        if (names.add(clusterName)) {
            saveProperty(OPS_BLACKLIST_OB_CLUSTERS, String.join(",", names), VisibleLevel.PUBLIC);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void removeObClusterFromOpsBlacklist(String clusterName) {
        Set<String> names = getOpsBlacklist();
        // An absent name leaves the row untouched; removing the last name stores an empty string,
        // which getOpsBlacklist reads back as an empty set.
        if (names.remove(clusterName)) {
            saveProperty(OPS_BLACKLIST_OB_CLUSTERS, String.join(",", names), VisibleLevel.PUBLIC);
        }
    }

    private Set<String> getOpsBlacklist() {
        String value = getProperty(OPS_BLACKLIST_OB_CLUSTERS);
        Set<String> names = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(value)) {
            // " a, ,b " becomes {a, b}, and a name repeated in the stored text collapses into one
            // entry.
            Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).forEach(names::add);
        }
        return names;
    }
}
