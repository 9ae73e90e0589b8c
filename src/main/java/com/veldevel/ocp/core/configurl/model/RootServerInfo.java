package com.veldevel.ocp.core.configurl.model;

import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The root servers of a cluster as kept in its rootserver_json: either the list itself or a
 * config-url answer holding it under "RsList" (optionally inside "Data"); each entry has an
 * "address" of the form ip:port, or "svr_ip".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RootServerInfo {

    private List<String> rootServerIpList = new ArrayList<>();

    public static RootServerInfo fromRootserverJson(String rootserverJson) {
        RootServerInfo info = new RootServerInfo();
        for (RootServer server : ClusterModelMapper.buildRootSeverList(rootserverJson)) {
            String ip = server.getSvrIp();
            if (StringUtils.isNotEmpty(ip) && !info.rootServerIpList.contains(ip)) {
                info.rootServerIpList.add(ip);
            }
        }
        return info;
    }
}
