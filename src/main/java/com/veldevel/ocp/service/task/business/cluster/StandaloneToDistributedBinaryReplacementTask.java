/*
 * Looks up the server by STANDALONE_CLUSTER_SERVER_ID and derives the distributed package name
 * from the cluster's full version, the zone's architecture and its package system. It installs
 * that package into the server's install path. Before installing, it asks the agent which package
 * the install path came from and keeps that name in the context. Rollback reinstalls that package
 * only when the name is known and the package store still has it.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.file.request.ReadRpmNameRequest;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * A standalone cluster about to get more servers: the server of the cluster
 * (STANDALONE_CLUSTER_SERVER_ID) gets the distributed package of its
 * version, architecture and system in place of the standalone one; the next step restarts it.
 * Rollback puts the former package back.
 */
@Slf4j
public class StandaloneToDistributedBinaryReplacementTask extends AbstractServerTask {

    /**
     * This is the context key for the package name read before the replacement.
     */
    private static final String FORMER_RPM = "STANDALONE_FORMER_RPM";

    public StandaloneToDistributedBinaryReplacementTask() {
        super("Replace standalone binary with distributed", 1800);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = Beans.clusterDaoManager()
                .nullSafeGetServer(context.getLong(ContextKey.STANDALONE_CLUSTER_SERVER_ID));
        Long hostId = server.getHostId();
        ObZoneEntity zone = server.getZone();
        // A zone without a package system falls back to the default system.
        String os = StringUtils.defaultIfBlank(zone.getPackageOperatingSystem(),
                ClusterOperationUtils.DEFAULT_OPERATING_SYSTEM);
        String rpm = ClusterOperationUtils.getStandaloneToDistributedRpm(
                ClusterOperationUtils.getFullVersionFromObServer(server.getCluster()), zone.getArchitecture(), os);
        // The name is read before the install, so it names the package being replaced.
        String former = installedRpm(hostId, server.getInstallPath());
        // Nothing is stored when the agent reports no name, and rollback then does nothing but
        // warn.
        if (former != null) {
            context.put(FORMER_RPM, former);
        }
        log.info("replace {} with {} on host {}", former, rpm, hostId);
        ClusterTaskUtils.installPackage(hostId, rpm, server.getInstallPath());
        return context;
    }

    /** The package file the install path was installed from, as the agent reads it. */
    private static String installedRpm(Long hostId, String installPath) {
        String content = StringUtils.trimToNull(Beans.remoteExecutorFactory().createAgentExecutor(hostId)
                .readRpmName(ReadRpmNameRequest.builder().installPath(installPath).build()).getContent());
        // The agent's reply is either a plain package name or a JSON object; for JSON, the
        // software_package field is used.
        if (content != null && content.startsWith("{")) {
            JsonNode node = JsonUtils.parseJsonString(content);
            // A null parse result, or a missing or blank field, yields null.
            content = node == null ? null : StringUtils.trimToNull(node.path("software_package").asText(null));
        }
        return content;
    }

    @Override
    public Context rollback(Context context) {
        String former = context.get(FORMER_RPM);
        // Without a stored name, or when the store no longer holds that package, rollback only
        // warns and leaves the distributed binary in place.
        if (former == null || !BeanUtils.getBean(SoftwarePackageService.class).isPackageExist(former)) {
            log.warn("standalone package {} not stored, binary stays distributed", former);
            return context;
        }
        // The server is looked up again by id, since run's entity is not kept in the context.
        ObServerEntity server = Beans.clusterDaoManager()
                .nullSafeGetServer(context.getLong(ContextKey.STANDALONE_CLUSTER_SERVER_ID));
        ClusterTaskUtils.installPackage(server.getHostId(), former, server.getInstallPath());
        return context;
    }
}
