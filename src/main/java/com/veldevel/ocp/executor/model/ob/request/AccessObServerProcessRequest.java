/*
 * Ip, port, username and password that accessObServerProcess uses to try the observer.
 */
package com.veldevel.ocp.executor.model.ob.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccessObServerProcessRequest {

    private String ip;
    private Integer port;
    private String username;
    private String password;
}
