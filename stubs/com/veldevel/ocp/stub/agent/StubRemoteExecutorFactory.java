// Stand-in for the host agents of managed hosts: no agent runs here, so every host's executor
// answers from that host's folder under java.io.tmpdir/ocp-agent-stub/<host ip>/ (see StubHost).
package com.veldevel.ocp.stub.agent;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StubRemoteExecutorFactory implements RemoteExecutorFactory {

    static final Path BASE_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub");

    @Autowired
    private HostManager hostManager;

    /** the OS users a host has when it joins the platform */
    @Value("${ocp.stub.agent.users:root,admin}")
    private List<String> seedUsers;

    @Override
    public AgentExecutor createAgentExecutor(Long hostId) {
        String ip = hostManager.nullSafeGet(hostId).getInnerIpAddress();
        return new StubAgentExecutor(new StubHost(BASE_DIR, ip, seedUsers), BASE_DIR);
    }
}
