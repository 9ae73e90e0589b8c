package com.veldevel.ocp.core.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A root server of a cluster as rootserver_json lists it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RootServer {

    private String address;
    private String svrIp;
    private Integer svrPort;
    private Integer sql_port;
    private String role;
}
