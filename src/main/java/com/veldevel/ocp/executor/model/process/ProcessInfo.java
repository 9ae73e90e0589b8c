/*
 * Lombok data holder for one process: pid, name, owning user, working directory, executable, a
 * list of ports and its start command.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessInfo {

    private Integer pid;
    private String name;
    private String username;
    private String cwd;
    private String exe;
    private List<Integer> ports;
    private String startCommand;
}
