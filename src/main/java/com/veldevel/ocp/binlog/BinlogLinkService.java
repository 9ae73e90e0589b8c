/*
 * Lists the binlog-to-proxy cluster links stored for a tenant, as the pairs that
 * TenantBinlogService holds.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.core.metadb.repo.binlog.TenantBinlogLinkRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Which proxy clusters the binlog services of tenants are reached through.
 */
@Service
public class BinlogLinkService {

    @Autowired
    private TenantBinlogLinkRepository tenantBinlogLinkRepository;

    public List<TenantBinlogService.TenantBinlogServiceObproxyCluster> getTenantBinlogLinks(Long tenantId) {
        // Each stored link row becomes one pair of binlog cluster id and proxy cluster id, in
        // repository order; a tenant with no rows yields an empty list.
        return tenantBinlogLinkRepository.findByTenantId(tenantId).stream()
                .map(l -> new TenantBinlogService.TenantBinlogServiceObproxyCluster(l.getBinlogClusterId(),
                        l.getObproxyClusterId()))
                .collect(Collectors.toList());
    }
}
