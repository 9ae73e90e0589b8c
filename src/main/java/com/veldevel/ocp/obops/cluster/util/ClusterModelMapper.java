package com.veldevel.ocp.obops.cluster.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

/** Builds the cluster model from its metadb rows; every list of the result is non-null. */
public final class ClusterModelMapper {

    private ClusterModelMapper() {}

    public static Cluster toDto(ObClusterEntity entity) {
        Cluster cluster = new Cluster();
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setObClusterId(entity.getObClusterId());
        cluster.setType(entity.getType());
        cluster.setStatus(entity.getStatus());
        cluster.setSyncStatus(entity.getSyncStatus());
        cluster.setObVersion(entity.getObVersion());
        cluster.setClusterMode(entity.getClusterMode());
        cluster.setAttributes(ClusterAttributes.from(entity.getAttributesJson()));
        cluster.setVpcId(entity.getVpc() == null ? null : entity.getVpc().getId());
        cluster.setCreateTime(entity.getCreateTime());
        cluster.setUpdateTime(entity.getUpdateTime());
        cluster.setCreator(entity.getCreator());
        cluster.setCompactionStatus(entity.getCompactionStatus());
        cluster.setOrigin(entity.getOrigin());
        cluster.setLoadType(entity.getLoadType());
        cluster.setCredentialId(entity.getCredentialId());
        cluster.setLogServiceClusterId(entity.getLogServiceClusterId());
        cluster.setStartupParameters(ObStartupParameters.fromMap(entity.getStartupParameters()));
        cluster.setRootServers(buildRootSeverList(entity.getRootserverJson()));
        cluster.setZones(list(entity.getZones()).stream().map(ClusterModelMapper::toZone)
                .collect(Collectors.toList()));
        cluster.setTenants(list(entity.getTenants()).stream().map(t -> toTenantInfo(t, entity))
                .collect(Collectors.toList()));
        cluster.setArchitecture(list(entity.getZones()).stream().map(ObZoneEntity::getArchitecture)
                .filter(StringUtils::isNotEmpty).findFirst().orElse(null));
        return cluster;
    }

    /** Sets the lowest build version among the cluster's servers, the cluster version if none has one. */
    public static void calcMinObBuildVersion(Cluster cluster) {
        String min = list(cluster.getZones()).stream()
                .flatMap(zone -> list(zone.getServers()).stream())
                .map(Server::getVersion)
                .filter(StringUtils::isNotBlank)
                .map(ObVersion::new)
                .min(ObVersion::compareTo)
                .map(ObVersion::getFullVersion)
                .orElse(cluster.getObVersion());
        cluster.setMinObBuildVersion(min);
    }

    /**
     * Parses rootserver_json: a list of {address: "ip:port", sql_port, role}, possibly held under
     * "RsList" (and "Data") as a config url answers. Blank or unreadable text gives an empty list.
     */
    public static List<RootServer> buildRootSeverList(String rootserverJson) {
        List<RootServer> result = new ArrayList<>();
        JsonNode node = JsonUtils.parseJsonString(rootserverJson);
        if (node != null && node.has("Data")) {
            node = node.get("Data");
        }
        if (node != null && !node.isArray()) {
            node = node.has("RsList") ? node.get("RsList") : node.get("rsList");
        }
        if (node == null || !node.isArray()) {
            return result;
        }
        for (JsonNode item : node) {
            String address = item.path("address").asText(null);
            String ip = item.hasNonNull("svr_ip") ? item.get("svr_ip").asText()
                    : StringUtils.substringBeforeLast(address, ":");
            Integer svrPort = item.hasNonNull("svr_port") ? Integer.valueOf(item.get("svr_port").asInt())
                    : parsePort(StringUtils.substringAfterLast(address, ":"));
            RootServer rootServer = new RootServer();
            rootServer.setSvrIp(ip);
            rootServer.setSvrPort(svrPort);
            rootServer.setAddress(address != null ? address : ip + ":" + svrPort);
            rootServer.setSql_port(item.hasNonNull("sql_port") ? Integer.valueOf(item.get("sql_port").asInt()) : null);
            rootServer.setRole(item.path("role").asText(null));
            result.add(rootServer);
        }
        return result;
    }

    public static List<RootServer> toRootSeverList(String rootserverJson) {
        return buildRootSeverList(rootserverJson);
    }

    static Zone toZone(ObZoneEntity entity) {
        Zone zone = new Zone();
        zone.setId(entity.getId());
        zone.setClusterId(entity.getCluster() == null ? null : entity.getCluster().getId());
        zone.setName(entity.getName());
        zone.setStatus(entity.getStatus());
        zone.setIdcId(entity.getIdcId());
        zone.setArchitecture(entity.getArchitecture());
        zone.setPackageOperatingSystem(entity.getPackageOperatingSystem());
        zone.setServers(list(entity.getServers()).stream().map(s -> toServer(s, entity))
                .collect(Collectors.toList()));
        return zone;
    }

    static Server toServer(ObServerEntity entity, ObZoneEntity zone) {
        Server server = new Server();
        server.setId(entity.getId());
        server.setClusterId(entity.getCluster() == null ? null : entity.getCluster().getId());
        server.setZoneName(zone.getName());
        server.setIp(entity.getIp());
        server.setPort(entity.getPort());
        server.setSqlPort(entity.getSqlPort());
        server.setHostId(entity.getHostId());
        server.setStatus(entity.getStatus());
        server.setWithRootserver(entity.getWithRootserver());
        server.setVersion(entity.getVersion());
        return server;
    }

    static TenantInfo toTenantInfo(ObTenantEntity entity, ObClusterEntity cluster) {
        TenantInfo tenant = new TenantInfo();
        tenant.setId(entity.getId());
        tenant.setName(entity.getName());
        tenant.setObTenantId(entity.getObTenantId());
        tenant.setMode(entity.getMode());
        tenant.setStatus(entity.getStatus());
        tenant.setRole(entity.getRole());
        tenant.setLogTransportMode(entity.getLogTransportMode());
        tenant.setArbitrationStatus(entity.getArbitrationStatus());
        tenant.setLoadType(entity.getLoadType());
        tenant.setPrimaryZone(entity.getPrimaryZone());
        tenant.setLocality(entity.getLocality());
        tenant.setLocked(entity.getLocked());
        tenant.setReadonly(entity.getReadonly());
        tenant.setDescription(entity.getDescription());
        tenant.setCreateTime(entity.getCreateTime());
        tenant.setClusterId(cluster.getId());
        tenant.setClusterName(cluster.getName());
        tenant.setObClusterId(cluster.getObClusterId());
        tenant.setClusterType(cluster.getType());
        tenant.setClusterStatus(cluster.getStatus());
        tenant.setSyncStatus(cluster.getSyncStatus());
        tenant.setObVersion(cluster.getObVersion());
        return tenant;
    }

    private static Integer parsePort(String port) {
        return StringUtils.isNumeric(port) && !port.isEmpty() ? Integer.valueOf(port) : null;
    }

    private static <T> List<T> list(Collection<T> items) {
        return items == null ? new ArrayList<>() : items.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
