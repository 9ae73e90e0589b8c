package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.ob.request.StartArbitrationProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the arbitration service steps. A step works on ARBITRATION_SERVICE_ID, or, in a group task,
 * on ARBITRATION_SERVICE_IDS (one id per branch of a split step). Every value of a service is read
 * from its metadb row, since the branches of a split step share one context.
 */
@Slf4j
public abstract class AbstractArbitrationTask extends AbstractServerTask {

    static final String OBSERVER = "observer";
    private static final Duration PROCESS_WAIT = Duration.ofSeconds(120);

    protected AbstractArbitrationTask(String name, int timeoutSeconds) {
        super(name, timeoutSeconds);
    }

    /** The service of this step (of this branch in a split step). */
    static Long arbitrationId(Context context) {
        return ContextUtils.getLongValue(context, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
    }

    /** All services of the task, for a step that runs once for all of them. */
    static List<Long> arbitrationIds(Context context) {
        return ContextUtils.getLongValues(context, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
    }

    static ArbitrationServiceEntity arbitration(Context context) {
        return Beans.arbitrationDaoManager().nullSafeGet(arbitrationId(context));
    }

    /** The monitor port asked for by an upgrade, else the one stored. */
    static Integer monitorPort(Context context, ArbitrationServiceEntity entity) {
        String port = context.get(ContextKey.ARBITRATION_MONITOR_PORT);
        if (port == null && context.contains(ContextKey.ARBITRATION_MONITOR_PORT_MAP)) {
            Integer mapped = MapUtils.toMap(context.get(ContextKey.ARBITRATION_MONITOR_PORT_MAP), Long.class,
                    Integer.class).get(entity.getId());
            port = mapped == null ? null : mapped.toString();
        }
        return port != null ? Integer.valueOf(port.trim()) : entity.getMonitorPort();
    }

    /**
     * Puts the service back into FORMER_ARBITRATION_STATUS after a failure; a service already deleted is
     * left alone.
     */
    static void restoreFormerStatus(Context context) {
        String former = context.get(ContextKey.FORMER_ARBITRATION_STATUS);
        Long id = arbitrationId(context);
        if (former == null || Beans.arbitrationDaoManager().listByIdIn(List.of(id)).isEmpty()) {
            return;
        }
        Beans.arbitrationDaoManager().updateArbitrationStatus(id, ArbitrationServiceStatus.valueOf(former));
    }

    static boolean formerRunning(Context context) {
        return ArbitrationServiceStatus.RUNNING.name().equals(context.get(ContextKey.FORMER_ARBITRATION_STATUS));
    }

    static String runPath(ArbitrationServiceEntity entity) {
        return StringUtils.defaultIfEmpty(entity.getRunPath(), entity.getInstallPath());
    }

    static boolean processExists(ArbitrationServiceEntity entity) {
        return Beans.hostOperationService().processExists(entity.getHost().getId(), OBSERVER, entity.getSvrPort());
    }

    /**
     * Runs the observer in arbitration mode with the stored startup parameters (and the monitor port as
     * prometheus_metrics_port), then waits until it listens on the service port.
     */
    static void startProcess(ArbitrationServiceEntity entity, Integer monitorPort) {
        if (processExists(entity)) {
            log.info("arbitration service {} already runs", entity.getServiceName());
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        if (entity.getStartupParameters() != null) {
            parameters.putAll(entity.getStartupParameters());
        }
        if (monitorPort != null) {
            parameters.put("prometheus_metrics_port", monitorPort.toString());
        }
        log.info("start arbitration service {} from {}", entity.getServiceName(), entity.getInstallPath());
        Beans.remoteExecutorFactory().createAgentExecutor(entity.getHost().getId())
                .startArbitrationProcess(StartArbitrationProcessRequest.builder()
                        .installPath(entity.getInstallPath()).runPath(runPath(entity)).runUser(entity.getRunUser())
                        .svrPort(entity.getSvrPort()).parameters(parameters).build());
        Retry.executeUntilWithTimeout(() -> processExists(entity), exists -> exists, 2, PROCESS_WAIT,
                () -> ExceptionUtils.newException(ErrorCodes.COMPUTE_HOST_PROCESS_NOT_EXISTS, entity.getSvrIp(),
                        OBSERVER + ":" + entity.getSvrPort()));
    }

    /** Stops the observer on the service port and waits until it is gone; nothing when it is down. */
    static void stopProcess(ArbitrationServiceEntity entity) {
        if (!processExists(entity)) {
            log.info("arbitration service {} is not running", entity.getServiceName());
            return;
        }
        log.info("stop arbitration service {}", entity.getServiceName());
        Beans.remoteExecutorFactory().createAgentExecutor(entity.getHost().getId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(entity.getSvrPort()).build());
        Retry.executeUntilWithTimeout(() -> processExists(entity), exists -> !exists, 2, PROCESS_WAIT,
                () -> new IllegalStateException("arbitration service " + entity.getServiceName() + " did not stop"));
    }
}
