package com.veldevel.ocp.service.obproxy.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user of a proxy cluster with its plain password.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObproxySysUser {

    private Long obproxyClusterId;
    private String username;
    private String password;
}
