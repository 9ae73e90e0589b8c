/*
 * Resource trends of one cluster between a start and an end time. One method returns the metric
 * series and the other returns the resource events in the same range. Both take the same metric,
 * grouping and label strings.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import java.time.OffsetDateTime;
import java.util.List;

public interface ClusterResourceTrendService {

    List<SeriesMetricValues> resourceTrends(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String metrics, String groupBy, String labels);

    List<ClusterResourceEvent> resourceTrendEvents(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String metrics, String groupBy, String labels);
}
