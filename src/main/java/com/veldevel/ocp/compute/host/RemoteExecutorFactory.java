package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.executor.AgentExecutor;

/**
 * Hands out the executor that talks to the agent of one host. An unknown host id fails here.
 */
public interface RemoteExecutorFactory {

    AgentExecutor createAgentExecutor(Long hostId);
}
