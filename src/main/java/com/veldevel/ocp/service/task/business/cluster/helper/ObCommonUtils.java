/*
 * Reads the cluster's root service list parameter and parses it into RootServer values.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ObCommonUtils {

    /**
     * The root servers of the cluster as its rootservice_list parameter lists them ("ip:rpcPort:sqlPort;..."),
     * without their role.
     */
    public static List<RootServer> getRsListWithoutRole(ObOperator obOperator) {
        // Takes the first non-blank value among the returned parameter rows; when there is none,
        // the empty string yields an empty list.
        String rsList = obOperator.parameter().getClusterParameter("rootservice_list").stream()
                .map(ObParameter::getValue).filter(StringUtils::isNotBlank).findFirst().orElse("");
        List<RootServer> rootServers = new ArrayList<>();
        for (String item : StringUtils.split(rsList, ';')) {
            String[] parts = StringUtils.split(item.trim(), ':');
            if (parts.length < 3) {
                continue;
            }
            rootServers.add(RootServer.builder().svrIp(parts[0]).svrPort(Integer.valueOf(parts[1]))
                    .sql_port(Integer.valueOf(parts[2])).address(parts[0] + ":" + parts[1]).build());
        }
        return rootServers;
    }
}
