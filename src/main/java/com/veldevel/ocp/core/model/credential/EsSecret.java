/*
 * Plain holder for the url, user name and password of an Elasticsearch service, with Lombok
 * accessors and builder.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access to an Elasticsearch service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsSecret {

    private String url;
    private String username;
    private String password;
}
