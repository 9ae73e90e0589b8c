/*
 * Drives the host agent through an executor from RemoteExecutorFactory, made anew for each call. A
 * ping checks liveness, and activate or inactivate requests name the modules that the fixed table
 * assigns to a service type. The liveness check swallows failures and answers false, while the
 * module calls let failures propagate and log only on success. offlineExporter sends the same
 * request as inactiveModules.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.executor.model.agent.AgentModuleRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The host agent itself: liveness and the agent modules (metric exporters, log collectors) that
 * serve each kind of service on the host.
 */
@Slf4j
@Service
public class HostAgentService {

    /**
     * Map.of makes the table immutable; a type without an entry yields a null module list in the
     * request.
     */
    private static final Map<HostServiceType, List<String>> SERVICE_MODULES = Map.of(
            HostServiceType.OB_CLUSTER, List.of("ob.metric.exporter", "ob.log.collector"),
            HostServiceType.ARBITRATION, List.of("arbitration.metric.exporter"));

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    public boolean checkAgentAlive(Long hostId) {
        try {
            // Any failure, whether creating the executor or pinging, reads as not alive.
            return remoteExecutorFactory.createAgentExecutor(hostId).ping();
        } catch (Exception e) {
            log.warn("agent of host {} not alive: {}", hostId, e.getMessage());
            return false;
        }
    }

    public void activeModules(Long hostId, HostServiceType type) {
        remoteExecutorFactory.createAgentExecutor(hostId).activeModules(moduleRequest(type));
        // Reached only when the agent call returned without throwing.
        log.info("activated agent modules of {} on host {}", type, hostId);
    }

    public void inactiveModules(Long hostId, HostServiceType type) {
        remoteExecutorFactory.createAgentExecutor(hostId).inactiveModules(moduleRequest(type));
        log.info("inactivated agent modules of {} on host {}", type, hostId);
    }

    /** Stops the agent's exporting for a service that left the host. */
    public void offlineExporter(Long hostId, HostServiceType type) {
        inactiveModules(hostId, type);
    }

    private AgentModuleRequest moduleRequest(HostServiceType type) {
        return AgentModuleRequest.builder().modules(SERVICE_MODULES.get(type)).build();
    }
}
