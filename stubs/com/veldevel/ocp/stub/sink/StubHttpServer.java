// Base of the local HTTP stand-ins for outside sink services (see StubSearchService and
// StubLogService): a JDK HTTP server on an address taken from a setting, JSON in and out.
package com.veldevel.ocp.stub.sink;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.common.json.JsonUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a JDK HttpServer on the configured host:port, or on a free port when that one is taken,
 * hands each request to the subclass's handle as method, decoded path segments, decoded query map
 * and raw body, and answers in JSON through send; an exception thrown in handle becomes a 500 with
 * an error field.
 */
@Slf4j
abstract class StubHttpServer {

    protected final ObjectMapper mapper = JsonUtils.mapper();
    private HttpServer server;

    /** Serves on host:port; when another instance (a parallel test run) holds the port, on a free one (address()). */
    protected void start(String address, String what) {
        int colon = address.lastIndexOf(':');
        try {
            try {
                server = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 0);
            } catch (BindException e) {
                server = HttpServer.create(new InetSocketAddress(address.substring(0, colon), 0), 0);
            }
            server.createContext("/", exchange -> {
                try (exchange) {
                    Map<String, String> query = new HashMap<>();
                    String raw = exchange.getRequestURI().getRawQuery();
                    if (raw != null) {
                        for (String pair : raw.split("&")) {
                            String[] kv = pair.split("=", 2);
                            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                        }
                    }
                    List<String> path = Arrays.stream(exchange.getRequestURI().getPath().split("/"))
                            .filter(s -> !s.isEmpty()).map(StubHttpServer::decode).collect(Collectors.toList());
                    handle(exchange, exchange.getRequestMethod(), path, query, exchange.getRequestBody().readAllBytes());
                } catch (Exception e) {
                    log.warn("{} stand-in failed to answer {} {}", what, exchange.getRequestMethod(),
                            exchange.getRequestURI(), e);
                    send(exchange, 500, Map.of("error", String.valueOf(e.getMessage())), Map.of());
                }
            });
            server.setExecutor(Executors.newFixedThreadPool(2));
            server.start();
            log.info("{} stand-in listens on {}", what, address());
        } catch (IOException e) {
            log.warn("{} stand-in can not listen on {}: {}", what, address, e.getMessage());
        }
    }

    /** host:port the stand-in serves on; null when it could not listen. */
    public String address() {
        return server == null ? null : server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @PreDestroy
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected abstract void handle(HttpExchange exchange, String method, List<String> path, Map<String, String> query,
            byte[] body) throws IOException;

    /** body null: no body (as for HEAD). */
    protected void send(HttpExchange exchange, int status, Object body, Map<String, String> headers)
            throws IOException {
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
