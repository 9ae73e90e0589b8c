/*
 * Runs long agent jobs on a small background pool so the caller returns at once: io bench, file
 * cleanup, and time zone and SRS info import. Each public method creates the host's agent executor
 * on the calling thread, then submits the call. The outcome is only logged, with the job name, the
 * request's task token and the host id.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.ImportSrsInfoRequest;
import com.veldevel.ocp.executor.model.ob.ImportTimeZoneInfoRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.IoBenchRequest;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Long agent jobs handed off in the background: each call returns once the job is dispatched; the
 * job's outcome is logged under its task token.
 */
@Slf4j
public class AgentAsyncTaskHelper {

    /**
     * Four daemon threads are shared by all jobs. As daemons, they don't hold the JVM open at
     * shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "agent-async-task");
        t.setDaemon(true);
        return t;
    });

    public static String generateToken() {
        // A random UUID with its dashes removed, 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void obIoBench(IoBenchRequest request, long hostId) {
        dispatch("obIoBench", request.getTaskToken(), hostId, a -> a.obIoBench(request));
    }

    public static void cleanAllObFiles(CleanFilesRequest request, Long hostId) {
        dispatch("cleanAllObFiles", request.getTaskToken(), hostId, a -> a.cleanAllObFiles(request));
    }

    public static void importTimeZoneInfo(ImportTimeZoneInfoRequest request, Long hostId) {
        dispatch("importTimeZoneInfo", request.getTaskToken(), hostId, a -> a.importTimeZoneInfo(request));
    }

    public static void importSrsInfo(ImportSrsInfoRequest request, Long hostId) {
        dispatch("importSrsInfo", request.getTaskToken(), hostId, a -> a.importSrsInfo(request));
    }

    private static void dispatch(String job, String token, Long hostId, Consumer<AgentExecutor> call) {
        // the executor is made here so that an unknown host fails the caller at once
        AgentExecutor agent = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        EXECUTOR.execute(() -> {
            try {
                call.accept(agent);
                log.info("agent task {} [{}] on host {} finished", job, token, hostId);
            } catch (Exception e) {
                log.warn("agent task {} [{}] on host {} failed", job, token, hostId, e);
            }
        });
    }
}
