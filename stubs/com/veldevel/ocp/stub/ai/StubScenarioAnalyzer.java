// Stand-in for the AI analysis service (a language model behind an HTTP API): no model runs
// here, so the analysis is put together from the payload's own fields (the object's status, the
// diagnosis found and the user's question) and streamed back line by line as the service would.
package com.veldevel.ocp.stub.ai;

import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Component
public class StubScenarioAnalyzer implements ScenarioAnalyzer {

    @Override
    @SuppressWarnings("unchecked")
    public Flux<ServerSentEvent<String>> analyze(Object payload) {
        Map<String, Object> fields = payload == null ? new LinkedHashMap<>()
                : JsonUtils.mapper().convertValue(payload, Map.class);
        List<String> lines = new ArrayList<>();
        String object = first(fields, "tenantName", "clusterName", "arbitrationAddress");
        String kind = fields.containsKey("tenantName") ? "Tenant" : fields.containsKey("arbitrationAddress")
                ? "Arbitration service" : "Cluster";
        lines.add(String.format("%s %s%s is %s.", kind, Objects.toString(object, "(unnamed)"),
                fields.get("clusterVersion") == null ? "" : " (version " + fields.get("clusterVersion") + ")",
                StringUtils.defaultIfEmpty(str(fields.get("currentStatus")), "in an unknown status")));
        if (StringUtils.isNotEmpty(str(fields.get("exceptionType")))) {
            lines.add("Detected problem: " + fields.get("exceptionType") + ".");
        } else if (StringUtils.isEmpty(str(fields.get("reason")))) {
            lines.add("No abnormal condition was recorded for it.");
        }
        if (StringUtils.isNotEmpty(str(fields.get("reason")))) {
            lines.add("Likely cause: " + fields.get("reason"));
        }
        if (StringUtils.isNotEmpty(str(fields.get("diagnosisMessage")))) {
            lines.add("Evidence: " + fields.get("diagnosisMessage"));
        }
        if (StringUtils.isNotEmpty(str(fields.get("solution")))) {
            lines.add("Suggested action: " + fields.get("solution"));
        }
        if (StringUtils.isNotEmpty(str(fields.get("content")))) {
            lines.add("Regarding \"" + fields.get("content") + "\": the findings above are what the platform knows "
                    + "about " + Objects.toString(object, "it") + " now.");
        }
        return Flux.fromIterable(lines)
                .map(line -> ServerSentEvent.<String>builder(line).event("message").build())
                .concatWith(Flux.just(ServerSentEvent.<String>builder("[DONE]").event("done").build()));
    }

    private static String first(Map<String, Object> fields, String... keys) {
        for (String key : keys) {
            if (fields.get(key) != null) {
                return str(fields.get(key));
            }
        }
        return null;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
