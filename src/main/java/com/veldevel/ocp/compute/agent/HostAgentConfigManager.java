package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.UpdateAgentConfigRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The config that the platform manages in each host agent: the merge of what every registered
 * provider gives for the host (a later provider wins on the same key).
 */
@Slf4j
@Component
public class HostAgentConfigManager {

    public interface HostPropertiesProvider {

        List<ConfigItem> propertiesByHost(HostEntity host);
    }

    private final List<HostPropertiesProvider> providers = new CopyOnWriteArrayList<>();

    @Autowired
    private HostManager hostManager;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    public void addHostPropertiesProvider(HostPropertiesProvider provider) {
        providers.add(provider);
    }

    public List<ConfigItem> buildHostConfig(HostEntity host) {
        Map<String, ConfigItem> merged = new LinkedHashMap<>();
        for (HostPropertiesProvider provider : providers) {
            for (ConfigItem item : provider.propertiesByHost(host)) {
                merged.put(item.getKey(), item);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Replaces the managed config of the host's agent with the current merge, so items of services
     * that left the host are dropped.
     */
    public void refreshHostAgentConfig(Long hostId) {
        HostEntity host = hostManager.nullSafeGet(hostId);
        List<ConfigItem> items = buildHostConfig(host);
        remoteExecutorFactory.createAgentExecutor(hostId).updateAgentConfig(
                UpdateAgentConfigRequest.builder().configItems(items).replaceAll(true).build());
        log.info("pushed {} managed config items to the agent of host {}", items.size(), host.getInnerIpAddress());
    }
}
