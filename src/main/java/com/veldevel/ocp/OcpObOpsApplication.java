/*
 * Boots the Spring application with scheduled and async methods turned on, and with AspectJ
 * proxies exposed so a bean can reach its own proxy through AopContext.
 */
package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@EnableAspectJAutoProxy(exposeProxy = true)
public class OcpObOpsApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpObOpsApplication.class, args);
    }
}
