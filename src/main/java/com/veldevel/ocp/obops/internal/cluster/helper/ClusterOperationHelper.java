package com.veldevel.ocp.obops.internal.cluster.helper;

import com.veldevel.ocp.core.constant.compute.Architecture;
import com.veldevel.ocp.core.info.EditionParser;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.ob.request.GetObVersionRequest;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Facts about a cluster's deployment that the server and zone operations need before they build their tasks.
 */
@Slf4j
public final class ClusterOperationHelper {

    /** x86 builds of the ob server from this version on are compiled for AVX2. */
    static final String AVX2_REQUIRED_MIN_VERSION = "4.0.0.0";
    private static final String AVX2 = "avx2";

    private ClusterOperationHelper() {
    }

    public static boolean isCe(ObClusterEntity cluster) {
        return StringUtils.isNotEmpty(getEditionName(cluster));
    }

    /**
     * "ce" for a community edition cluster, "" for the enterprise one: as the agent of the first server's host
     * reads it from the installed binary, else the edition of this build.
     */
    public static String getEditionName(ObClusterEntity cluster) {
        Optional<ObServerEntity> server = CollectionUtils.emptyIfNull(cluster.getServers()).stream()
                .filter(s -> s.getHostId() != null).findFirst();
        if (server.isPresent()) {
            try {
                return EditionParser.parseObEditionName(Beans.remoteExecutorFactory()
                        .createAgentExecutor(server.get().getHostId())
                        .getObVersionFromCmdline(new GetObVersionRequest(server.get().getInstallPath())));
            } catch (Exception e) {
                log.warn("failed to read ob edition of cluster {}, use build edition: {}", cluster.getName(),
                        e.getMessage());
            }
        }
        return StringUtils.defaultString(BeanUtils.getBean(OcpBuildInfo.class).getEdition());
    }

    /** From AVX2_REQUIRED_MIN_VERSION on, every x86 host must list the avx2 CPU flag; ARM hosts are not checked. */
    public static void validateHostsSupportAvx2(String obVersion, List<Long> hostIds) {
        if (CollectionUtils.isEmpty(hostIds) || ObSdkUtils.versionBefore(obVersion, AVX2_REQUIRED_MIN_VERSION)) {
            return;
        }
        List<String> unsupported = new ArrayList<>();
        for (Long hostId : hostIds) {
            Host host = Beans.hostService().findHost(hostId);
            if (Architecture.ARM.getValue().equals(host.getArchitecture())) {
                continue;
            }
            HostInfoResult info = Beans.remoteExecutorFactory().createAgentExecutor(hostId).getRemoteHostInfo();
            if (info == null || info.getCpuFlags() == null || !info.getCpuFlags().contains(AVX2)) {
                unsupported.add(host.getInnerIpAddress());
            }
        }
        ExceptionUtils.illegalArgs(unsupported.isEmpty(), ErrorCodes.COMPUTE_HOST_AVX2_NOT_SUPPORTED,
                String.join(",", unsupported), obVersion);
    }
}
