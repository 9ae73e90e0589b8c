// Stand-in for the OpenSearch / Elasticsearch service that SQL audit ships to (reached through the
// opensearch-java client at the url of an ES credential): a local HTTP server, by default on
// 127.0.0.1:19200, that holds indices and their documents and serves what the platform and the
// agents call: HEAD /{index} (exists), PUT /{index} (create), POST|PUT /{index}/_doc[/{id}]
// (index a document) and GET|POST /{index}/_search (max/min/sum/avg/value_count aggregations,
// first hits).
package com.veldevel.ocp.stub.sink;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StubSearchService extends StubHttpServer {

    private static final Pattern INVALID_INDEX = Pattern.compile("^[_\\-+.]|[A-Z\\\\/*?\"<>| ,#:]|^\\.\\.?$");

    @Value("${ocp.stub.sink.es.address:127.0.0.1:19200}")
    private String address;

    /** index name -> documents (with "_id") in the order given */
    private final Map<String, List<Map<String, Object>>> indices = new ConcurrentHashMap<>();

    @PostConstruct
    public void start() {
        start(address, "OpenSearch");
    }

    public boolean createIndex(String index) {
        return indices.putIfAbsent(index, new CopyOnWriteArrayList<>()) == null;
    }

    /** Adds a document, creating the index as the service does; returns its id. */
    public String indexDocument(String index, String id, Map<String, Object> document) {
        List<Map<String, Object>> docs = indices.computeIfAbsent(index, k -> new CopyOnWriteArrayList<>());
        String docId = id == null ? UUID.randomUUID().toString() : id;
        Map<String, Object> stored = new LinkedHashMap<>(document);
        stored.put("_id", docId);
        docs.removeIf(d -> docId.equals(d.get("_id")));
        docs.add(stored);
        return docId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange, String method, List<String> path, Map<String, String> query,
            byte[] body) throws IOException {
        String index = path.isEmpty() ? null : path.get(0);
        if (index == null) {
            send(exchange, 200, Map.of("name", "stand-in", "version", Map.of("distribution", "opensearch",
                    "number", "2.19.0")), Map.of());
        } else if (path.size() == 1 && "HEAD".equals(method)) {
            send(exchange, indices.containsKey(index) ? 200 : 404, null, Map.of());
        } else if (path.size() == 1 && "PUT".equals(method)) {
            if (INVALID_INDEX.matcher(index).find() || index.length() > 255) {
                error(exchange, 400, "invalid_index_name_exception", "Invalid index name [" + index + "]");
            } else if (!createIndex(index)) {
                error(exchange, 400, "resource_already_exists_exception", "index [" + index + "] already exists");
            } else {
                send(exchange, 200, Map.of("acknowledged", true, "shards_acknowledged", true, "index", index), Map.of());
            }
        } else if (path.size() >= 2 && "_doc".equals(path.get(1)) && ("POST".equals(method) || "PUT".equals(method))) {
            String id = indexDocument(index, path.size() > 2 ? path.get(2) : null, mapper.readValue(body, Map.class));
            // The reply is always 201 with result created, even when a document with that id is
            // replaced; OpenSearch answers 200 with result updated when it overwrites an existing
            // id.
            send(exchange, 201, Map.of("_index", index, "_id", id, "result", "created"), Map.of());
        } else if (path.size() == 2 && "_search".equals(path.get(1))) {
            List<Map<String, Object>> docs = indices.get(index);
            if (docs == null) {
                error(exchange, 404, "index_not_found_exception", "no such index [" + index + "]");
                return;
            }
            send(exchange, 200, search(index, docs, body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body),
                    "true".equals(query.get("typed_keys"))), Map.of());
        } else {
            error(exchange, 405, "unsupported_operation_exception", method + " /" + String.join("/", path));
        }
    }

    /**
     * Any query, from or sort in the request is ignored, so every document of the index matches
     * and hits come in the order they were stored. OpenSearch filters and scores by the query, and
     * it shows new documents only after a refresh, whereas this stub shows them at once.
     */
    private Map<String, Object> search(String index, List<Map<String, Object>> docs, JsonNode request,
            boolean typedKeys) {
        Map<String, Object> aggregations = new LinkedHashMap<>();
        JsonNode aggs = request.has("aggregations") ? request.get("aggregations") : request.path("aggs");
        for (Map.Entry<String, JsonNode> agg : aggs.properties()) {
            String type = agg.getValue().fieldNames().next();
            String field = agg.getValue().get(type).path("field").asText();
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("value", aggregate(type, field, docs));
            aggregations.put(typedKeys ? type + "#" + agg.getKey() : agg.getKey(), value);
        }
        int size = request.path("size").asInt(10);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> doc : docs.subList(0, Math.min(size, docs.size()))) {
            Map<String, Object> source = new LinkedHashMap<>(doc);
            Object id = source.remove("_id");
            hits.add(Map.of("_index", index, "_id", id, "_score", 1.0, "_source", source));
        }
        Map<String, Object> hitsMeta = new LinkedHashMap<>();
        hitsMeta.put("total", Map.of("value", docs.size(), "relation", "eq"));
        hitsMeta.put("max_score", hits.isEmpty() ? null : 1.0);
        hitsMeta.put("hits", hits);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("took", 1);
        response.put("timed_out", false);
        response.put("_shards", Map.of("total", 1, "successful", 1, "skipped", 0, "failed", 0));
        response.put("hits", hitsMeta);
        if (!aggregations.isEmpty()) {
            response.put("aggregations", aggregations);
        }
        return response;
    }

    /** Over the documents' numeric values of the field; null (as the service answers) when there are none. */
    private static Double aggregate(String type, String field, List<Map<String, Object>> docs) {
        List<Double> values = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            Object v = doc.get(field);
            if (v instanceof Number n) {
                values.add(n.doubleValue());
            } else if (v != null) {
                try {
                    values.add(Double.parseDouble(v.toString()));
                } catch (NumberFormatException ignored) {
                    // not a number: not counted
                }
            }
        }
        if ("value_count".equals(type)) {
            return (double) values.size();
        }
        if (values.isEmpty()) {
            return "sum".equals(type) ? 0.0 : null;
        }
        switch (type) {
            case "max":
                return values.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
            case "min":
                return values.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
            case "sum":
                return values.stream().mapToDouble(Double::doubleValue).sum();
            case "avg":
                return values.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
            default:
                throw new IllegalArgumentException("unsupported aggregation: " + type);
        }
    }

    private void error(HttpExchange exchange, int status, String type, String reason) throws IOException {
        Map<String, Object> cause = Map.of("type", type, "reason", reason);
        send(exchange, status, Map.of("error", Map.of("root_cause", List.of(cause), "type", type, "reason", reason),
                "status", status), Map.of());
    }
}
