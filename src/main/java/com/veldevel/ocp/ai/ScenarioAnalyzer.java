package com.veldevel.ocp.ai;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

/**
 * The AI analysis service: streams an analysis of a scenario (the status of a cluster, tenant or
 * arbitration service with the user's question and the diagnosis found) as server-sent events.
 */
public interface ScenarioAnalyzer {

    Flux<ServerSentEvent<String>> analyze(Object payload);
}
