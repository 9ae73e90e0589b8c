/*
 * Defines two identically sized Spring thread pools, one for observer operations and one for
 * arbitration services. They are told apart by bean name and by thread name prefix.
 */
package com.veldevel.ocp.service.task.util;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools that operations on observers and on arbitration services fan out to.
 */
@Configuration
public class OpsExecutorConfig {

    @Bean
    public ThreadPoolTaskExecutor observerOpsExecutor() {
        return executor("observer-ops-");
    }

    @Bean
    public ThreadPoolTaskExecutor arbitrationOpsExecutor() {
        return executor("arbitration-ops-");
    }

    private static ThreadPoolTaskExecutor executor(String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Eight threads run first and further tasks wait in a 1000-slot queue. Only a full queue
        // adds threads, up to 32; beyond that, submissions are rejected.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(32);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix(prefix);
        return executor;
    }
}
