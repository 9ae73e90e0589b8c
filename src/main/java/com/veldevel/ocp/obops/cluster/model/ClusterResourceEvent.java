/*
 * One detected resource change: its type, the unit or server it concerns, a description of the
 * resource values, and a time and text that ClusterResourceEventType's event helper leaves unset.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterResourceEvent {

    private ClusterResourceEventType eventType;
    private String eventTarget;
    private String resourceDescription;
    private OffsetDateTime timestamp;
    private String description;
}
