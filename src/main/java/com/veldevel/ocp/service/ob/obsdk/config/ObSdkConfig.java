package com.veldevel.ocp.service.ob.obsdk.config;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import lombok.Getter;

/**
 * How the platform connects to ob clusters: straight to a server, or through one proxy.
 */
@Getter
@Configuration
public class ObSdkConfig {

    @Value("${ocp.obsdk.connection-mode:DIRECT}")
    private ConnectionMode connectionMode;

    @Value("${ocp.obsdk.proxy-address:127.0.0.1}")
    private String proxyAddress;

    @Value("${ocp.obsdk.proxy-port:2883}")
    private Integer proxyPort;
}
