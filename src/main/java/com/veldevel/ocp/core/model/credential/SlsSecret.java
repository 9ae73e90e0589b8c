/*
 * Endpoint, project and key pair of a log service project, as a Lombok data class with a builder.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access to a log service project.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SlsSecret {

    private String endpoint;
    private String project;
    private String accessKey;
    private String accessSecret;
}
