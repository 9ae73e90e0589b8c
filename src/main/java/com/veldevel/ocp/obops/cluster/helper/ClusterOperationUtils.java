package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.common.model.UpgradeNode;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Names and context values of cluster operations. Packages are named
 * {@code <product>-<fullVersion>.<os>.<arch>.rpm}.
 */
public final class ClusterOperationUtils {

    public static final String DEFAULT_OPERATING_SYSTEM = "el7";
    public static final Set<String> SUPPORTED_OPERATING_SYSTEMS = Set.of("el7", "el8", "el9");
    /** The first version whose tenants have a protection mode (synchronous standby). */
    public static final String PROTECTION_MODE_MIN_VERSION = "4.4.2.1";

    private static final String AI_PRODUCT = RpmUtils.OB_PACKAGE_NAME + "-ai";
    private static final String OBS_LIB_PRODUCT = RpmUtils.OB_PACKAGE_NAME + "-obs-lib";

    private ClusterOperationUtils() {}

    /** The name a cluster is known by as a host service: "name:obClusterId". */
    public static String buildHostServiceName(String clusterName, Long obClusterId) {
        return clusterName + ":" + obClusterId;
    }

    public static String buildHostServiceName(ObClusterEntity cluster) {
        return buildHostServiceName(cluster.getName(), cluster.getObClusterId());
    }

    public static String getClusterNameFromHostServiceName(String hostServiceName) {
        return StringUtils.substringBeforeLast(hostServiceName, ":");
    }

    public static Long getObClusterIdFromHostServiceName(String hostServiceName) {
        String id = StringUtils.substringAfterLast(hostServiceName, ":");
        return StringUtils.isNumeric(id) && !id.isEmpty() ? Long.valueOf(id) : null;
    }

    public static boolean versionSupportProtectionMode(String obVersion) {
        return StringUtils.isNotEmpty(obVersion) && ObSdkUtils.versionAfter(obVersion, PROTECTION_MODE_MIN_VERSION);
    }

    /**
     * The lowest build version among the servers that are not deleted, e.g. 4.2.1.0-100000102023092807;
     * the cluster version when no server reports one.
     */
    public static ObVersion getFullVersionFromObServer(ObClusterEntity cluster) {
        List<ObServerEntity> servers = cluster.getServers() == null ? new ArrayList<>() : cluster.getServers();
        return servers.stream()
                .filter(ObServerEntity::isNotDeleted)
                .map(ObServerEntity::getVersion)
                .filter(StringUtils::isNotBlank)
                .map(ObVersion::new)
                .min(ObVersion::compareTo)
                .orElseGet(() -> new ObVersion(cluster.getObVersion()));
    }

    public static void validatePackageOperatingSystem(String packageOperatingSystem) {
        ExceptionUtils.illegalArgs(packageOperatingSystem != null
                        && SUPPORTED_OPERATING_SYSTEMS.contains(packageOperatingSystem.toLowerCase()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "package operating system " + packageOperatingSystem
                        + " is not one of " + SUPPORTED_OPERATING_SYSTEMS);
    }

    /** The package of the distributed edition, "ce" or empty for the enterprise one. */
    public static String getRpmName(ObVersion obVersion, String arch, String editionName, String os) {
        return RpmUtils.buildObRpmName(obVersion.getFullVersion(), arch, os, editionName);
    }

    /** The package of a cluster on shared storage. */
    public static String getAiRpmName(ObVersion obVersion, String arch, String os) {
        return rpmName(AI_PRODUCT, obVersion, os, arch);
    }

    /** The distributed package a standalone cluster is converted with; it must be in the package store. */
    public static String getStandaloneToDistributedRpm(ObVersion obVersion, String arch, String os) {
        String rpmName = getRpmName(obVersion, arch, null, os);
        if (!packageService().isPackageExist(rpmName)) {
            throw ExceptionUtils.newException(BadRequestException.class, ErrorCodes.FILE_PACKAGE_NOT_EXIST, rpmName);
        }
        return rpmName;
    }

    /** For a standalone cluster, the conversion package must exist for the architecture of each zone. */
    public static void validStandaloneToDistributedRpmExists(ObClusterEntity cluster, String os) {
        if (cluster.getClusterMode() != ClusterMode.STANDALONE) {
            return;
        }
        ObVersion obVersion = getFullVersionFromObServer(cluster);
        zones(cluster).stream().map(ObZoneEntity::getArchitecture).distinct()
                .forEach(arch -> getStandaloneToDistributedRpm(obVersion, arch, os));
    }

    /**
     * Puts the package of each zone as JSON {zone: rpm} under MIX_RPM_NAMES, and the first one
     * under RPM_NAME; the pair of a zone is (os, arch).
     */
    public static void setRpmContext(ObClusterEntity cluster, Map<String, Pair<String, String>> zone2OsAndArch,
            String editionName, Context context) {
        ObVersion obVersion = getFullVersionFromObServer(cluster);
        boolean sharedStorage = cluster.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE;
        Map<String, String> zone2Rpm = new LinkedHashMap<>();
        zone2OsAndArch.forEach((zone, osAndArch) -> zone2Rpm.put(zone, sharedStorage
                ? getAiRpmName(obVersion, osAndArch.getRight(), osAndArch.getLeft())
                : getRpmName(obVersion, osAndArch.getRight(), editionName, osAndArch.getLeft())));
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(zone2Rpm));
        zone2Rpm.values().stream().findFirst().ifPresent(rpm -> context.put(ContextKey.RPM_NAME, rpm));
    }

    /**
     * Puts the object storage library package of each zone as JSON {zone: rpm} under MIX_OBS_RPM,
     * only when the package store has it for every zone; otherwise nothing is put.
     */
    public static void setBackupRpmContext(ObClusterEntity cluster, Map<String, Pair<String, String>> zone2OsAndArch,
            Context context) {
        ObVersion obVersion = getFullVersionFromObServer(cluster);
        Map<String, String> zone2Rpm = new LinkedHashMap<>();
        zone2OsAndArch.forEach((zone, osAndArch) ->
                zone2Rpm.put(zone, rpmName(OBS_LIB_PRODUCT, obVersion, osAndArch.getLeft(), osAndArch.getRight())));
        SoftwarePackageService packageService = packageService();
        if (!zone2Rpm.isEmpty() && zone2Rpm.values().stream().allMatch(packageService::isPackageExist)) {
            context.put(ContextKey.MIX_OBS_RPM, JsonUtils.toJsonString(zone2Rpm));
        }
    }

    public static boolean isBackupRpmEmpty(Context context) {
        return StringUtils.isBlank(context.get(ContextKey.MIX_OBS_RPM));
    }

    /**
     * Fills what a new zone may leave out: the package OS from the cluster's zones (else el7) and
     * the architecture from the zone's first host.
     */
    public static void fitAddZoneParam(List<AddZoneParam> params, ObClusterEntity cluster) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        String clusterOs = zones(cluster).stream().map(ObZoneEntity::getPackageOperatingSystem)
                .filter(StringUtils::isNotEmpty).findFirst().orElse(DEFAULT_OPERATING_SYSTEM);
        for (AddZoneParam param : params) {
            if (StringUtils.isEmpty(param.getPackageOperatingSystem())) {
                param.setPackageOperatingSystem(clusterOs);
            }
            if (StringUtils.isEmpty(param.getArchitecture()) && CollectionUtils.isNotEmpty(param.getServers())) {
                param.setArchitecture(Beans.hostService().findHost(param.getServers().get(0)).getArchitecture());
            }
        }
    }

    /**
     * Whether going from one version of an upgrade path to the next needs that version's binary:
     * the target says so for every source, or for the source or start version it names.
     */
    public static boolean isBinaryRequired(ObVersion current, ObUpgradeVersion from, ObUpgradeVersion to) {
        if (!to.isRequireFromBinary()) {
            return false;
        }
        List<String> comeFrom = to.getWhenComeFrom();
        if (CollectionUtils.isEmpty(comeFrom)) {
            return true;
        }
        return comeFrom.stream().anyMatch(v -> Objects.equals(v, from.getVersion())
                || Objects.equals(v, current.getShortVersion()) || Objects.equals(v, current.getFullVersion()));
    }

    /**
     * The steps of an upgrade along the path (whose first entry is the start): the last step always
     * installs the target binary, the others only when their binary is required. The list is mutable.
     */
    public static List<UpgradeNode> buildUpgradeNodes(List<ObUpgradeVersion> path, ObVersion from, ObVersion to) {
        List<UpgradeNode> nodes = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            boolean last = i == path.size() - 1;
            String version = last ? to.getFullVersion() : path.get(i).getVersion();
            nodes.add(new UpgradeNode(version, last || isBinaryRequired(from, path.get(i - 1), path.get(i))));
        }
        return nodes;
    }

    private static String rpmName(String product, ObVersion obVersion, String os, String arch) {
        return String.format("%s-%s.%s.%s.rpm", product, obVersion.getFullVersion(), os, arch);
    }

    private static List<ObZoneEntity> zones(ObClusterEntity cluster) {
        return cluster.getZones() == null ? new ArrayList<>() : cluster.getZones();
    }

    private static SoftwarePackageService packageService() {
        return BeanUtils.getBean(SoftwarePackageService.class);
    }
}
