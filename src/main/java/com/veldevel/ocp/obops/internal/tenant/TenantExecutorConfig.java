/*
 * Defines two named executor beans for tenant work. Both are built by one helper and differ only
 * in thread name prefix and pool bounds.
 */
package com.veldevel.ocp.obops.internal.tenant;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Thread pools of the tenant services: cache refreshes and parallel operation pre-checks.
 */
@Configuration
public class TenantExecutorConfig {

    @Bean
    public ThreadPoolTaskExecutor tenantResourceCacheExecutor() {
        return executor("tenant-resource-cache-", 2, 8);
    }

    @Bean
    public ThreadPoolTaskExecutor tenantOperationExecutor() {
        return executor("tenant-operation-", 8, 32);
    }

    /**
     * Each pool queues up to 1000 tasks. A ThreadPoolTaskExecutor adds threads past the core size
     * only once that queue is full, and rejects tasks beyond the max.
     */
    private static ThreadPoolTaskExecutor executor(String prefix, int core, int max) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix(prefix);
        return executor;
    }
}
