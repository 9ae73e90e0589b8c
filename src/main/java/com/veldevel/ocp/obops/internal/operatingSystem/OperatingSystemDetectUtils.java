/*
 * Reads the package name recorded under a server's install path through the host agent, then turns
 * it into an operating system string with RpmParser. Every failed check returns null rather than
 * throwing. Exceptions from the agent call or from parsing still propagate, and the strategies
 * shown here catch them.
 */
package com.veldevel.ocp.obops.internal.operatingSystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.ReadRpmNameResult;
import com.veldevel.ocp.executor.model.file.request.ReadRpmNameRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OperatingSystemDetectUtils {

    public static String detectServerOperatingSystem(Long hostId, String installPath) {
        // A dead agent is rejected before any remote executor is created, so no request is sent to
        // an unreachable host.
        if (!Beans.hostAgentService().checkAgentAlive(hostId)) {
            log.warn("Agent is not alive: {}", hostId);
            return null;
        }

        if (StringUtils.isEmpty(installPath)) {
            log.warn("InstallPath is empty for host: {}", hostId);
            return null;
        }

        AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        ReadRpmNameRequest request = ReadRpmNameRequest.builder()
                .installPath(installPath).build();

        ReadRpmNameResult result = executor.readRpmName(request);

        String content = result.getContent();
        if (StringUtils.isEmpty(content)) {
            log.warn("File content is empty for installPath: {}", installPath);
            return null;
        }

        // The content must be a JSON object holding a software_package field; a null parse result
        // or a missing key falls through to the final warning and returns null.
        JsonNode jsonNode = JsonUtils.parseJsonString(content);
        if (jsonNode != null && jsonNode.has("software_package")) {
            String rpmName = jsonNode.get("software_package").asText();
            if (StringUtils.isEmpty(rpmName)) {
                log.warn("software_package value is empty");
                return null;
            }
            String osVersion =  RpmParser.getOperatingSystem(rpmName);
            log.info("Detected OS version: {} from RPM: {} in host: {}", osVersion, rpmName, hostId);
            return osVersion;
        }
        log.warn("Invalid JSON format or missing software_package key: {}", content);
        return null;
    }
}
