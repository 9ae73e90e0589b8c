/*
 * One system event recorded for a cluster: when it happened, its module and event name, the server
 * ip it came from, free-form string properties, and descriptive text.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.OffsetDateTime;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSystemEvent {

    private Long id;
    private Long clusterId;
    private OffsetDateTime timestamp;
    private String module;
    private String event;
    private String svrIp;
    private Map<String, String> properties;
    private String description;
    private String message;
}
