// Stand-in for the cloud log service (SLS) that SQL audit ships to (reached through the
// aliyun-log client at the endpoint of an SLS credential): a local HTTP server, by default on
// 127.0.0.1:19201, that holds projects, logstores and their log lines and serves what the
// platform calls: GET /logstores/{logstore} (GetLogStore), POST /logstores/{logstore}/logs
// (GetLogs: "<search> | select max|min|sum|avg|count(field) [as alias], ..." over the lines in
// [from, to)) and POST /logstores (CreateLogStore). The project is the first label of the Host
// header ("{project}.{endpoint}"), as the client sends it.
// Note: the client accepts an endpoint only as a host name without port (an ip or a ":port" is
// rejected) and always sends to {project}.{endpoint} on port 80/443, so it reaches this server only
// where such a name resolves to it and the server listens on port 80.
package com.veldevel.ocp.stub.sink;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps log lines in memory per project and logstore, filled by createLogstore, putLog or POST
 * /logstores; a Host header without a dot maps to the empty project name.
 */
@Component
public class StubLogService extends StubHttpServer {

    private static final Pattern SQL = Pattern.compile("^(.*?)\\|\\s*select\\s+(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile(
            "(max|min|sum|avg|count)\\(\\s*(\\*|[\\w.]+)\\s*\\)(?:\\s+as\\s+(\\w+))?", Pattern.CASE_INSENSITIVE);

    /** A log line: its time (epoch seconds) and contents. */
    public record LogLine(int time, Map<String, String> contents) {
    }

    @Value("${ocp.stub.sink.sls.address:127.0.0.1:19201}")
    private String address;

    /** logstores known from the start, as project/logstore */
    @Value("${ocp.stub.sink.sls.logstores:}")
    private List<String> initialLogstores;

    /** project -> logstore -> lines */
    private final Map<String, Map<String, List<LogLine>>> projects = new ConcurrentHashMap<>();

    @PostConstruct
    public void start() {
        initialLogstores.stream().filter(s -> s.contains("/"))
                .forEach(s -> createLogstore(s.substring(0, s.indexOf('/')), s.substring(s.indexOf('/') + 1)));
        start(address, "SLS");
    }

    public boolean createLogstore(String project, String logstore) {
        return projects.computeIfAbsent(project, k -> new ConcurrentHashMap<>())
                .putIfAbsent(logstore, new CopyOnWriteArrayList<>()) == null;
    }

    /** Adds a line to an existing logstore. */
    public void putLog(String project, String logstore, int time, Map<String, String> contents) {
        List<LogLine> lines = lines(project, logstore);
        if (lines == null) {
            throw new IllegalArgumentException("logstore " + project + "/" + logstore + " does not exist");
        }
        lines.add(new LogLine(time, Map.copyOf(contents)));
    }

    @Override
    protected void handle(HttpExchange exchange, String method, List<String> path, Map<String, String> query,
            byte[] body) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String project = host.contains(".") ? host.substring(0, host.indexOf('.')) : "";
        if (path.size() == 1 && "logstores".equals(path.get(0)) && "POST".equals(method)) {
            // Only logstoreName is read here; ttl, shard count and other settings in the create
            // body are ignored, unlike SLS, which keeps them for the logstore.
            String logstore = mapper.readTree(body).path("logstoreName").asText();
            if (!createLogstore(project, logstore)) {
                error(exchange, 400, "LogStoreAlreadyExist", "logstore " + logstore + " already exists");
            } else {
                send(exchange, 200, Map.of(), headers());
            }
            return;
        }
        if (path.size() < 2 || !"logstores".equals(path.get(0))) {
            error(exchange, 404, "RequestNotSupported", method + " /" + String.join("/", path));
            return;
        }
        String logstore = path.get(1);
        List<LogLine> lines = lines(project, logstore);
        if (!projects.containsKey(project)) {
            error(exchange, 404, "ProjectNotExist", "The Project does not exist : " + project);
        } else if (lines == null) {
            error(exchange, 404, "LogStoreNotExist", "logstore " + logstore + " does not exist");
        } else if (path.size() == 2 && "GET".equals(method)) {
            Map<String, Object> store = new LinkedHashMap<>();
            store.put("logstoreName", logstore);
            // Fixed ttl and shard count whatever the logstore was created with, unlike SLS, which
            // reports the logstore's own settings.
            store.put("ttl", 30);
            store.put("shardCount", 2);
            send(exchange, 200, store, headers());
        } else if (path.size() == 3 && "logs".equals(path.get(2))) {
            JsonNode request = mapper.readTree(body);
            send(exchange, 200, getLogs(lines, request.path("from").asInt(0), request.path("to").asInt(Integer.MAX_VALUE),
                    request.path("query").asText("")), headers());
        } else {
            error(exchange, 404, "RequestNotSupported", method + " /" + String.join("/", path));
        }
    }

    private Map<String, Object> getLogs(List<LogLine> lines, int from, int to, String query) {
        Matcher sql = SQL.matcher(query);
        String search = (sql.matches() ? sql.group(1) : query).trim();
        // Search is a plain substring test on every content value, and an empty search or * keeps
        // all lines, whereas SLS matches indexed terms and supports its query syntax such as
        // and/or and key:value.
        List<LogLine> matched = lines.stream().filter(l -> l.time() >= from && l.time() < to)
                .filter(l -> search.isEmpty() || "*".equals(search)
                        || l.contents().values().stream().anyMatch(v -> v.contains(search)))
                .toList();
        List<Map<String, String>> data = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (sql.matches()) {
            Map<String, String> row = new LinkedHashMap<>();
            // Only max, min, sum, avg and count items are evaluated and anything else in the
            // select list is skipped, whereas SLS runs full SQL.
            Matcher item = ITEM.matcher(sql.group(2));
            while (item.find()) {
                String alias = item.group(3) != null ? item.group(3) : item.group(0).replaceAll("\\s", "");
                keys.add(alias);
                row.put(alias, aggregate(item.group(1).toLowerCase(), item.group(2), matched));
            }
            data.add(row);
        } else {
            for (LogLine line : matched) {
                Map<String, String> row = new LinkedHashMap<>(line.contents());
                row.put("__time__", String.valueOf(line.time()));
                row.put("__source__", "");
                data.add(row);
            }
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("progress", "Complete");
        meta.put("count", data.size());
        meta.put("hasSQL", sql.matches());
        meta.put("keys", keys);
        meta.put("terms", List.of());
        return Map.of("meta", meta, "data", data);
    }

    /** As the service answers: "null" for an aggregate over no values. */
    private static String aggregate(String function, String field, List<LogLine> lines) {
        if ("count".equals(function)) {
            return String.valueOf("*".equals(field) ? lines.size()
                    : lines.stream().filter(l -> value(l, field) != null).count());
        }
        List<BigDecimal> values = lines.stream().map(l -> value(l, field)).filter(v -> v != null)
                .map(v -> {
                    try {
                        return new BigDecimal(v);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }).filter(v -> v != null).toList();
        if (values.isEmpty()) {
            return "null";
        }
        BigDecimal result = switch (function) {
            case "max" -> values.stream().reduce(BigDecimal::max).get();
            case "min" -> values.stream().reduce(BigDecimal::min).get();
            case "sum" -> values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            default -> values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                    .divide(BigDecimal.valueOf(values.size()), java.math.MathContext.DECIMAL64);
        };
        return result.stripTrailingZeros().toPlainString();
    }

    private static String value(LogLine line, String field) {
        return "__time__".equals(field) ? String.valueOf(line.time()) : line.contents().get(field);
    }

    private List<LogLine> lines(String project, String logstore) {
        Map<String, List<LogLine>> stores = projects.get(project);
        return stores == null ? null : stores.get(logstore);
    }

    private static Map<String, String> headers() {
        return Map.of("x-log-requestid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, Map.of("errorCode", code, "errorMessage", message), headers());
    }
}
