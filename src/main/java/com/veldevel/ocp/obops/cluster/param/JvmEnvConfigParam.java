/*
 * Requests a JVM environment change: restart mode, whether to freeze the server, Java home,
 * maximum JVM memory in GiB and the services to enable.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JvmEnvConfigParam {

    private RestartMode restartMode;
    private Boolean freezeServer;
    private String javaHomePath;
    private Integer maxJvmMemoryGiB;
    private List<JvmEnvServiceType> jvmEnvServices;
}
