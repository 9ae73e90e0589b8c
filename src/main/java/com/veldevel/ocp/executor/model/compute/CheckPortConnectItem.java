/*
 * One ip with the ports to check on it, used in the request and in both result lists.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortConnectItem {

    private String ip;
    private List<Integer> portList;
}
