package com.veldevel.ocp.obops.internal.arbitration.helper;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Helpers of the ARB monitor port handling, decides whether it can be set for the target ARB version and keeps
 * the server port & monitor port from occupying each other on a host.
 */
public final class ArbitrationMonitorPortUtils {

    private ArbitrationMonitorPortUtils() {}

    /**
     * Validates the input parameters of creating an ARB service.
     * <p>
     * Normalizes the startup parameters first.
     */
    public static void validateCreate(CreateArbitrationServiceParam param,
            List<ArbitrationServiceEntity> arbServicesOnHost) {
        // This must run first, so that a port given only as prometheus_metrics_port counts for the
        // version checks below.
        normalizeCreateMonitorPort(param);
        String targetVersion = RpmParser.getObVersion(param.getRpmName()).getShortVersion();
        if (ArbitrationVersionUtils.isMonitorPortSupported(targetVersion)) {
            ExceptionUtils.require(param.getMonitorPort() != null,
                    ErrorCodes.ARBITRATION_MONITOR_PORT_REQUIRED, targetVersion);
        } else {
            ExceptionUtils.require(param.getMonitorPort() == null,
                    ErrorCodes.ARBITRATION_MONITOR_PORT_NOT_SUPPORTED, targetVersion);
        }
        // A null selfId excludes nothing, because the service being created has no id yet.
        checkPortsNotOccupied(null, param.getSvrPort(), param.getMonitorPort(), arbServicesOnHost);
    }

    /**
     * Normalize the startup parameters when creating an ARB service.
     * <p>
     * When the {@code monitorPort} field stays null, if the {@code prometheus_metrics_port} startup parameter
     * configured by the user we will extract it into the {@code monitorPort} field.
     */
    private static void normalizeCreateMonitorPort(CreateArbitrationServiceParam param) {
        Map<String, String> startupParameters = param.getStartupParameters().toMap();
        // The parameter is always taken out of the map, so the port is never also passed as a raw
        // startup parameter.
        String startupMonitorPort = startupParameters.remove("prometheus_metrics_port");
        // An explicit monitorPort wins, and the startup value is then dropped.
        if (param.getMonitorPort() == null && startupMonitorPort != null) {
            // Non-numeric text maps to -1, and "0" also fails the positive check.
            int monitorPort = NumberUtils.toInt(startupMonitorPort, -1);
            ExceptionUtils.require(monitorPort > 0,
                    ErrorCodes.ARBITRATION_MONITOR_PORT_INVALID, startupMonitorPort);
            param.setMonitorPort(monitorPort);
        }
        // The parameters are written back only when the key was present, so the others stay as
        // they were.
        if (startupMonitorPort != null) {
            param.setStartupParameters(ObStartupParameters.fromMap(startupParameters));
        }
    }

    /**
     * Validates the monitor port which are configured before upgrade.
     */
    public static void validateUpgradeMonitorPort(ArbitrationServiceEntity entity,
            String targetVersion, Integer requestMonitorPort, List<ArbitrationServiceEntity> arbServicesOnHost) {
        if (!ArbitrationVersionUtils.isMonitorPortSupported(targetVersion)) {
            ExceptionUtils.require(requestMonitorPort == null,
                    ErrorCodes.ARBITRATION_MONITOR_PORT_NOT_SUPPORTED, targetVersion);
            return;
        }
        // A port can be set during an upgrade only if none is configured. One already stored
        // cannot be changed here.
        if (entity.getMonitorPort() == null) {
            ExceptionUtils.require(requestMonitorPort != null,
                    ErrorCodes.ARBITRATION_MONITOR_PORT_REQUIRED, targetVersion);
            // The service's own id is excluded, so its current ports are not counted as conflicts.
            checkPortsNotOccupied(entity.getId(), entity.getSvrPort(), requestMonitorPort, arbServicesOnHost);
        } else {
            ExceptionUtils.require(requestMonitorPort == null,
                    ErrorCodes.ARBITRATION_UPGRADE_MONITOR_PORT_ALREADY_CONFIGURED, entity.getMonitorPort());
        }
    }

    /**
     * Checks that the ports submitted do not occupy or be occupied by service ports of other ARB services on the
     * same host and the server port & monitor port must be different.
     */
    public static void checkPortsNotOccupied(Long selfId, Integer svrPort, Integer monitorPort,
            List<ArbitrationServiceEntity> arbServicesOnHost) {
        // A null list counts as empty. Null ports, such as a missing monitor port, are skipped, so
        // a null svrPort never matches.
        Set<Integer> arbPortsOnHost = Optional.ofNullable(arbServicesOnHost).orElse(Collections.emptyList()).stream()
                .filter(arb -> !Objects.equals(arb.getId(), selfId))
                .flatMap(arb -> Stream.of(arb.getSvrPort(), arb.getMonitorPort()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        ExceptionUtils.require(!arbPortsOnHost.contains(svrPort),
                ErrorCodes.ARBITRATION_SVR_PORT_ALREADY_BE_OCCUPIED, svrPort);
        if (monitorPort == null) {
            return;
        }
        // The monitor port must also differ from this service's own server port.
        boolean monitorPortOccupied = Objects.equals(svrPort, monitorPort) || arbPortsOnHost.contains(monitorPort);
        ExceptionUtils.require(!monitorPortOccupied,
                ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED, monitorPort);
    }

}
