/*
 * Reports a cluster's JVM environment: a status string, the services enabled, the maximum JVM
 * memory in GiB and the Java home path.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JvmEnvConfigInfo {

    private String jvmEnvStatus;
    private List<JvmEnvServiceType> jvmEnvServices;
    private Integer maxJvmMemoryGiB;
    private String javaHomePath;
}
