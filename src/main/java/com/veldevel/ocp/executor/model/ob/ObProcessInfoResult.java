/*
 * What getObProcessInfo finds for a process: pid, owning user, install and run paths, start
 * command and ports.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObProcessInfoResult {

    private Integer pid;
    private String username;
    private String installPath;
    private String runPath;
    private String startCommand;
    private List<Integer> ports;
}
