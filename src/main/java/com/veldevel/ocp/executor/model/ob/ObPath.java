/*
 * Install, run, data and log paths of one observer, shared by install, clean, cgroup, benchmark
 * and start requests.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObPath {

    private String installPath;
    private String runPath;
    private String dataPath;
    private String logPath;
}
