package com.veldevel.ocp.core.configurl.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;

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
        JsonNode node = JsonUtils.parseJsonString(rootserverJson);
        if (node != null && node.has("Data")) {
            node = node.get("Data");
        }
        if (node != null && !node.isArray()) {
            node = node.has("RsList") ? node.get("RsList") : node.get("rsList");
        }
        if (node == null || !node.isArray()) {
            return info;
        }
        for (JsonNode server : node) {
            String ip = server.hasNonNull("svr_ip") ? server.get("svr_ip").asText()
                    : StringUtils.substringBeforeLast(server.path("address").asText(), ":");
            if (StringUtils.isNotEmpty(ip) && !info.rootServerIpList.contains(ip)) {
                info.rootServerIpList.add(ip);
            }
        }
        return info;
    }
}
