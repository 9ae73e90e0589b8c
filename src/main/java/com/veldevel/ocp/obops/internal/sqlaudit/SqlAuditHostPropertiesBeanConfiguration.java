package com.veldevel.ocp.obops.internal.sqlaudit;

import com.veldevel.ocp.compute.agent.HostAgentConfigManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SqlAuditHostPropertiesBeanConfiguration {

    @Bean
    public SqlAuditHostPropertiesProvider sqlAuditHostPropertiesProvider() {
        return new SqlAuditHostPropertiesProvider();
    }

    // Registers the sql audit provider with the agent config manager; the bean itself carries no value.
    @Bean
    public Void addAgentSqlAuditConfigProvider(HostAgentConfigManager hostAgentConfigManager,
            SqlAuditHostPropertiesProvider sqlAuditHostPropertiesProvider) {
        // Runs once when the context creates this bean, after Spring has built both parameters, so
        // the provider is registered exactly once per context.
        hostAgentConfigManager.addHostPropertiesProvider(sqlAuditHostPropertiesProvider);
        return null;
    }
}
