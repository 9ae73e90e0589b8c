package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessWithParamTask;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * What the cluster steps share: the cluster and version of a task, the packages of a host's zone,
 * package installs through the host agent and cluster parameter changes that can be put back.
 */
@Slf4j
final class ClusterTaskUtils {

    /** Library packages (dependencies, object storage, JVM) go below the server's install path. */
    static final String LIB_DIR = "/lib";

    private ClusterTaskUtils() {}

    static Long clusterId(Context ctx) {
        return ctx.getLong(ContextKey.CLUSTER_ID);
    }

    static ObClusterEntity cluster(Context ctx) {
        return Beans.clusterDaoManager().nullSafeGetCluster(clusterId(ctx));
    }

    /** OB_VERSION, else SERVICE_VERSION, else the cluster's recorded version. */
    static String obVersion(Context ctx, ObClusterEntity cluster) {
        return StringUtils.firstNonBlank(ctx.get(ContextKey.OB_VERSION), ctx.get(ContextKey.SERVICE_VERSION),
                cluster.getObVersion());
    }

    static String clusterName(Context ctx, ObClusterEntity cluster) {
        return StringUtils.defaultIfBlank(ctx.get(ContextKey.CLUSTER_NAME), cluster.getName());
    }

    static String installPath(Context ctx, ObServerEntity server) {
        return StringUtils.defaultIfBlank(server.getInstallPath(), ctx.get(ClusterAttributesHelper.INSTALL_PATH));
    }

    static String runUser(Context ctx, ObServerEntity server) {
        return StringUtils.defaultIfBlank(server.getRunUser(), ctx.get(ClusterAttributesHelper.RUN_USER));
    }

    /** STARTUP_OPTION_STRING, else the cluster's startup parameters. */
    static ObStartupParameters startupParameters(Context ctx, ObClusterEntity cluster) {
        String options = ctx.get(ContextKey.STARTUP_OPTION_STRING);
        return options != null ? ObStartupParameters.fromContextString(options)
                : ObStartupParameters.fromMap(cluster.getStartupParameters());
    }

    static ClusterHostOperationService hostOperation() {
        return BeanUtils.getBean(ClusterHostOperationService.class);
    }

    /** The package of the server's zone in a JSON {zone: package} value (MIX_RPM_NAMES, MIX_OBS_RPM). */
    static String zonePackage(Context ctx, ContextKey key, ObServerEntity server) {
        String json = ctx.get(key);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        String zone = StringUtils.defaultIfBlank(
                ctx.get(StartObServerProcessWithParamTask.hostZoneKey(server.getHostId())), server.getZone().getName());
        return MapUtils.toMap(json, String.class, String.class).get(zone);
    }

    /** Fetches the stored package of that file name to the host and installs it, replacing an older one. */
    static void installPackage(Long hostId, String fileName, String installPath) {
        SoftwarePackageMeta meta = BeanUtils.getBean(SoftwarePackageService.class).nullSafeGetPackageByName(fileName);
        log.info("install {} to {} on host {}", fileName, installPath, hostId);
        Beans.hostOperationService().downloadAndInstallRpm(hostId, meta, installPath, true);
    }

    static boolean isPackageInstalled(Long hostId, String fileName, String installPath) {
        return installed(hostId, fileName, installPath) != null;
    }

    static void uninstallPackage(Long hostId, String fileName, String installPath) {
        PackageInfo info = installed(hostId, fileName, installPath);
        if (info != null) {
            Beans.hostOperationService().uninstallRpm(hostId, info.getFullPackageName(), installPath);
        }
    }

    private static PackageInfo installed(Long hostId, String fileName, String installPath) {
        SoftwarePackageMeta meta = BeanUtils.getBean(SoftwarePackageService.class).nullSafeGetPackageByName(fileName);
        return Beans.hostOperationService().getPackageInfo(hostId, meta.getName()).stream()
                .filter(p -> Objects.equals(installPath, p.getInstallPath())).findFirst().orElse(null);
    }

    /** A JSON {name: value} context value; empty when absent. */
    static Map<String, String> parameterMap(Context ctx, String key) {
        String json = ctx.get(key);
        return StringUtils.isBlank(json) ? new LinkedHashMap<>() : MapUtils.toMap(json, String.class, String.class);
    }

    /** The cluster-wide value of a parameter (its first server's); null when the cluster has no such parameter. */
    static String clusterParameter(ParameterOperator operator, String name) {
        List<ObParameter> rows = operator.getClusterParameter(name);
        return rows.isEmpty() ? null : rows.get(0).getValue();
    }

    /** The cluster-wide values of the named parameters; names the cluster doesn't know are left out. */
    static Map<String, String> clusterParameters(ParameterOperator operator, Collection<String> names) {
        Map<String, String> values = new LinkedHashMap<>();
        names.forEach(name -> {
            String value = clusterParameter(operator, name);
            if (value != null) {
                values.put(name, value);
            }
        });
        return values;
    }

    /**
     * Sets the parameters and keeps their former values under formerKey, so that
     * {@link #restoreParameters} can put them back; unknown parameters have no former value.
     */
    static void setParameters(Context ctx, ParameterOperator operator, Map<String, String> parameters,
            String formerKey) {
        Map<String, String> former = clusterParameters(operator, parameters.keySet());
        ctx.put(formerKey, JsonUtils.toJsonString(former));
        parameters.forEach((name, value) -> {
            log.info("set cluster parameter {} = {} (was {})", name, value, former.get(name));
            operator.setClusterParameter(name, value);
        });
    }

    static void restoreParameters(Context ctx, ParameterOperator operator, String formerKey) {
        parameterMap(ctx, formerKey).forEach((name, value) -> {
            log.info("restore cluster parameter {} = {}", name, value);
            operator.setClusterParameter(name, value);
        });
    }

    static ParameterOperator parameterOperator(Context ctx) {
        return Beans.userObOperatorFactory().createParameterOperator(clusterId(ctx));
    }
}
