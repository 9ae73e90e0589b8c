/*
 * Declares a paged query of cluster system events, filtered by a time window and lists of modules
 * and events, with a primitive long cluster id.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import java.time.OffsetDateTime;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClusterSystemEventService {

    Page<ClusterSystemEvent> findSystemEvents(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            List<String> modules, List<String> events, Pageable pageable);
}
