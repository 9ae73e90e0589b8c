/*
 * Works out a cluster's data and log disk root paths and their layout style by reading the
 * cluster-level data_dir parameter and resolving its sstable and clog subdirectories on the first
 * server's host. Each non-blank resolved path has its trailing cluster-name and subdirectory part
 * trimmed. A blank resolution keeps data_dir itself and counts as OBD style. The two per-path
 * styles are then merged into one.
 */
package com.veldevel.ocp.obops.internal.cluster.util;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.model.DiskPathStyle;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Triple;

@Slf4j
public class ClusterDiskPathFinder {

    /**
     * Returns (data disk path, log disk path, style). Throws if data_dir is not found, and an
     * empty server list makes get(0) throw.
     */
    public static Triple<String, String, DiskPathStyle> findClusterDiskPath(ObClusterEntity clusterEntity)
            throws Exception {
        // Beans are looked up on every call because this static helper has no injected fields.
        ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);

        Long clusterId = clusterEntity.getId();
        String clusterName = clusterEntity.getName();
        // Use the 1st server default
        Long hostId = clusterEntity.getServers().get(0).getHostId();

        ParameterOperator parameterOperator = systemObOperatorFactory.createParameterOperator(clusterId);
        ObParameterValue dataDirParameter = obParameterService
                .getClusterParameter(parameterOperator, "data_dir")
                .orElseThrow(() -> new RuntimeException("parameter data_dir not found"));
        String dataDir = dataDirParameter.getOneValue();

        // Both paths are resolved on the same host, so the result reflects only the first server's
        // disk layout.
        String realStaticStablePath =
                hostOperationService.getRealPath(hostId, dataDir + "/sstable");
        String realStaticLogPath = hostOperationService.getRealPath(hostId, dataDir + "/clog");
        log.debug("data_dir: {}, sstable path: {}, clog path: {}", dataDir, realStaticStablePath, realStaticLogPath);

        String dataDiskPath = dataDir;
        DiskPathStyle dataDiskPathStyle;
        // A blank real path means the sstable directory could not be resolved, so dataDir stays as
        // the path and the style falls back to OBD.
        if (realStaticStablePath.trim().length() != 0) {
            dataDiskPath = tailorPath(realStaticStablePath,
                    "/" + clusterName + "/sstable",
                    "/sstable");

            // For cluster "c1", "/data/c1/sstable" gives DEFAULT, while "/data/sstable" gives OBD.
            if (realStaticStablePath.endsWith("/" + clusterName + "/sstable")) {
                dataDiskPathStyle = DiskPathStyle.DEFAULT;
            } else {
                dataDiskPathStyle = DiskPathStyle.OBD;
            }
        } else {
            dataDiskPathStyle = DiskPathStyle.OBD;
        }

        String logDiskPath = dataDir;
        DiskPathStyle logDiskPathStyle;
        // Same trimming and style choice as the sstable path, applied to clog.
        if (realStaticLogPath.trim().length() != 0) {
            logDiskPath = tailorPath(realStaticLogPath,
                    "/" + clusterName + "/clog",
                    "/clog");

            if (realStaticLogPath.endsWith("/" + clusterName + "/clog")) {
                logDiskPathStyle = DiskPathStyle.DEFAULT;
            } else {
                logDiskPathStyle = DiskPathStyle.OBD;
            }
        } else {
            logDiskPathStyle = DiskPathStyle.OBD;
        }

        // warn the inconsistency if exists
        if (dataDiskPathStyle != logDiskPathStyle) {
            log.warn("inconsistent disk path style, dataDiskPathStyle: {}, logDiskPathStyle: {}",
                    dataDiskPathStyle, logDiskPathStyle);
        }
        // Only OBD plus OBD yields OBD; any mix, such as OBD data with DEFAULT log, yields
        // DEFAULT.
        DiskPathStyle diskPathStyle = (dataDiskPathStyle == DiskPathStyle.OBD && logDiskPathStyle == DiskPathStyle.OBD)
                ? DiskPathStyle.OBD : DiskPathStyle.DEFAULT;

        return Triple.of(dataDiskPath, logDiskPath, diskPathStyle);
    }

    /**
     * Tries the longer cluster-name suffix first so that the whole "/<name>/<subdir>" tail is
     * removed. If stripping it leaves the path unchanged, it falls back to the bare subdirectory
     * suffix.
     */
    private static String tailorPath(String path, String suffix1, String suffix2) {
        String t1 = StringUtils.substringBeforeLast(path, suffix1);
        if (t1.equals(path)) {
            return StringUtils.substringBeforeLast(path, suffix2);
        }
        return t1;
    }
}
