/*
 * Reads per-tenant partition statistics stored compressed in the monitor database and serves them
 * as decoded DTOs. get goes through a Caffeine loading cache keyed by the request param. On a
 * miss, internalGet selects the stored row and mapToDto decompresses it with Snappy, parses the
 * UTF-8 JSON and runs the DTO's post-processing steps. latestTimestampOfTenant goes straight to
 * the mapper without caching, and init must run before get because it builds the cache.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.CompressUtils;
import com.veldevel.ocp.core.monitordb.dao.ob.ObPartitionStatsCompressedEntity;
import com.veldevel.ocp.core.monitordb.dao.ob.ObPartitionStatsCompressedMapper;
import com.veldevel.ocp.obops.resource.PartitionStatsService;
import com.veldevel.ocp.obops.resource.model.AllTenantPartitionStats;
import com.veldevel.ocp.obops.tenant.param.GetTenantPartitionStatsParam;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PartitionStatsServiceImpl implements PartitionStatsService {

    /**
     * Entries expire 6 seconds after their last access, and at most 200 params are held before
     * Caffeine's size policy evicts some.
     */
    private static final long cacheExpireSeconds = 6L;
    private static final long cacheMaximumSize = 200L;
    @Autowired
    private ObPartitionStatsCompressedMapper mapper;

    private LoadingCache<GetTenantPartitionStatsParam, AllTenantPartitionStats> partitionStatsCache;

    @PostConstruct
    public void init() {
        // Expiry is access-based: a param read every 5 seconds stays cached indefinitely, while
        // one untouched for 6 seconds is reloaded on its next read.
        partitionStatsCache = Caffeine.newBuilder()
                .expireAfterAccess(Duration.ofSeconds(cacheExpireSeconds))
                .maximumSize(cacheMaximumSize)
                .build(key -> internalGet((GetTenantPartitionStatsParam) key));
    }

    @Override
    public Long latestTimestampOfTenant(Long clusterId, String tenantName, Long obTenantId) {
        Validate.notNull(clusterId, "[latestTimestampOfTenant] parameter clusterId require not null");
        Validate.notEmpty(tenantName, "[latestTimestampOfTenant] parameter tenantName require not empty");
        Validate.notNull(obTenantId, "[latestTimestampOfTenant] parameter obTenantId require not null");
        return mapper.maxTimestampOfTenant(clusterId, tenantName, obTenantId);
    }

    @Override
    public AllTenantPartitionStats get(GetTenantPartitionStatsParam param) {
        Validate.notNull(param, "[getAllTenantPartitionStats] parameter param require not null");
        // Keys match by the param's equals and hashCode; when the loader returns null, Caffeine
        // stores no entry, so a missing row is queried again on every call.
        return partitionStatsCache.get(param);
    }

    private AllTenantPartitionStats internalGet(GetTenantPartitionStatsParam param) {
        ObPartitionStatsCompressedEntity entity = mapper.selectBy(param.getClusterId(), param.getTenantName(),
                param.getObTenantId(), param.getTimestamp());
        return mapToDto(entity);
    }

    /**
     * Returns null for a missing row; otherwise it decompresses, decodes as UTF-8, parses and
     * post-processes, in that order.
     */
    AllTenantPartitionStats mapToDto(ObPartitionStatsCompressedEntity entity) {
        if (null == entity) {
            return null;
        }
        byte[] compressedBytes = entity.getValueCompressedBinary();
        byte[] originalBytes = CompressUtils.snappyUncompress(compressedBytes);
        String json = new String(originalBytes, StandardCharsets.UTF_8);
        AllTenantPartitionStats stats = JsonUtils.fromJson(json, AllTenantPartitionStats.class);
        // These three steps run on the freshly parsed object before it reaches the cache, so
        // cached values are already post-processed.
        stats.mergeTable();
        stats.refreshStats();
        stats.refreshTablegroupIndex();
        return stats;
    }

}
