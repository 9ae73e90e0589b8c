/*
 * Serves a cluster's resource trend data from the metric service in two forms: raw time series
 * over an hourly range condition, and resource change events derived from snapshots over a daily
 * range condition. Both paths share createMetricQueryParams, which turns the caller's query
 * strings into query params over the condition's time range and adds the cluster's name and id
 * labels, rejecting labels that name another cluster. For events, server stats and unit stats are
 * fetched once each and bucketed by timestamp. They are then joined per condition time into
 * snapshots, and each adjacent pair of snapshots goes to the analyzer in time order.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.DailyRangeQueryCondition;
import com.veldevel.ocp.monitor.param.HourlyRangeQueryCondition;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.param.RangeQueryCondition;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import com.veldevel.ocp.obops.cluster.model.UnitDistributeSnapshot;
import com.veldevel.ocp.obops.resource.ClusterResourceTrendService;
import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.service.ob.ObPropertyManager;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class ClusterResourceTrendServiceImpl implements ClusterResourceTrendService {

    @Autowired
    private ObPropertyManager obPropertyManager;
    /**
     * Turns a before/after pair of snapshots into events; resourceTrendEvents calls it once for
     * each adjacent pair.
     */
    @Autowired
    private ClusterResourceEventAnalyzer clusterResourceEventCalculator;
    @Autowired
    private MetricService metricService;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    public List<SeriesMetricValues> resourceTrends(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String metrics, String groupBy, String labels) {
        // The configured point cap is passed into the condition together with the requested range;
        // the condition then supplies the start, end and step used for the query.
        int maxPoint = obPropertyManager.getResourceTrendMaxPoint();
        RangeQueryCondition condition = HourlyRangeQueryCondition.init(startTime, endTime, maxPoint);
        MetricQueryParams queryParams = createMetricQueryParams(clusterId, condition, metrics, groupBy, labels);
        log.info("resourceTrends, clusterId={}, queryParams={}", clusterId, queryParams);
        return metricService.querySeries(queryParams);
    }

    private MetricQueryParams createMetricQueryParams(Long clusterId, RangeQueryCondition condition, String metrics,
            String groupBy, String labels) {
        // A null id fails here with an exception, before any cluster lookup.
        Validate.notNull(clusterId, "parameter clusterId require not null");
        ObClusterOverview cluster = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        MetricQueryStringParams queryStringParams = MetricQueryStringParams.builder()
                .metricsStr(metrics)
                .groupByLabelsStr(groupBy)
                .labelsStr(labels)
                .build();
        // Interval and minimum step are both set to the condition's interval, so the query step
        // follows the range condition; the parsed query strings are then applied on top of these
        // time settings.
        MetricQueryParams queryParams = MetricQueryParams.builder()
                .startTime(condition.getStartTime())
                .endTime(condition.getEndTime())
                .interval(condition.getIntervalSeconds())
                .minStep(condition.getIntervalSeconds())
                .build().fromQueryStringParams(queryStringParams);

        List<OcpPrometheusLabel> prometheusLabels = queryParams.getPrometheusLabels();
        validateAndFillLabels(prometheusLabels, cluster);
        return queryParams;
    }

    private void validateAndFillLabels(List<OcpPrometheusLabel> labels, ObClusterOverview cluster) {
        // Collectors.toMap throws IllegalStateException if a label key appears twice and fails on
        // a null label value, so such input is rejected before any cluster check.
        Map<String, String> labelsMap = labels.stream()
                .collect(Collectors.toMap(OcpPrometheusLabel::getLabelKey, OcpPrometheusLabel::getLabelValue));
        Map<String, String> toFillMap = new HashMap<>();

        String clusterName = cluster.getName();
        // The numeric cluster id is compared and filled in as its decimal string form.
        String obClusterId = cluster.getObClusterId().toString();

        String clusterNameInLabels = labelsMap.get("ob_cluster_name");
        // A given name must match the cluster's name ignoring case, e.g. MyCluster against
        // mycluster passes; otherwise Validate throws IllegalArgumentException naming both values.
        // An absent or empty label is filled in instead.
        if (StringUtils.isNotEmpty(clusterNameInLabels)) {
            Validate.isTrue(StringUtils.equalsIgnoreCase(clusterNameInLabels, clusterName),
                    "label value does not match ob cluster, given cluster_name [%s], expect [%s]",
                    clusterNameInLabels, clusterName);
        } else {
            toFillMap.put("ob_cluster_name", clusterName);
        }

        String obClusterIdInLabels = labelsMap.get("ob_cluster_id");
        // Same rule for the id: a given "12" passes when the cluster's id is 12, "13" throws, and
        // an absent or empty value gets the cluster's id.
        if (StringUtils.isNotEmpty(obClusterIdInLabels)) {
            Validate.isTrue(StringUtils.equalsIgnoreCase(obClusterIdInLabels, obClusterId),
                    "label value does not match ob cluster, given ob_cluster_id [%s], expect [%s]",
                    obClusterIdInLabels, obClusterId);
        } else {
            toFillMap.put("ob_cluster_id", obClusterId);
        }

        // Filled labels are appended only after both checks pass, so a failed check leaves the
        // list unchanged.
        if (!MapUtils.isEmpty(toFillMap)) {
            toFillMap.forEach((key, value) -> labels.add(new OcpPrometheusLabel(key, value)));
        }
    }

    public List<ClusterResourceEvent> resourceTrendEvents(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String metrics, String groupBy, String labels) {
        log.info("resourceTrendEvents, clusterId={}, startTime={}, endTime={}", clusterId, startTime, endTime);
        // Events use a daily range condition with the same point cap, where plain trends use the
        // hourly one.
        DailyRangeQueryCondition condition = DailyRangeQueryCondition.init(
                startTime, endTime, obPropertyManager.getResourceTrendMaxPoint());
        // The metric, group-by and label strings are null here, so only the time range and the
        // cluster's name and id labels come from this call; the same params feed both queries
        // below.
        MetricQueryParams queryParams = createMetricQueryParams(clusterId, condition, null, null, null);
        // Rows are bucketed by their timestamp; unitSnapShot looks buckets up by each condition
        // time's epoch second, so a row is found only if its timestamp is that exact second.
        Map<Long, List<ServerResourceStats>> timestamp2ServerResourceStats =
                metricService.queryForList(queryParams, ServerResourceStats.class).stream()
                        .collect(Collectors.groupingBy(ServerResourceStats::getTimestamp));
        Map<Long, List<ClusterUnitViewOfUnit>> timestamp2ClusterUnitViewOfUnit =
                metricService.queryForList(queryParams, ClusterUnitViewOfUnit.class).stream()
                        .collect(Collectors.groupingBy(ClusterUnitViewOfUnit::getTimestamp));

        // One snapshot per condition time, in the condition's order; times lacking either kind of
        // data yield null and are dropped, so the list may have gaps.
        List<UnitDistributeSnapshot> snapshotList = condition.times().stream()
                .map(time -> unitSnapShot(clusterId, timestamp2ServerResourceStats,
                        timestamp2ClusterUnitViewOfUnit, time))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        log.info("clusterId={}, snapshotCount={}", clusterId, snapshotList.size());

        List<ClusterResourceEvent> events = new ArrayList<>();
        // Analysis needs at least one pair, so zero or one snapshot returns an empty list.
        if (snapshotList.size() < 2) {
            log.warn("unable to analyze event due snapshots count less than 2, snapshotCount={}", snapshotList.size());
            return events;
        }

        // Walks adjacent pairs: snapshots A, B, C, D give analyze(A,B), analyze(B,C) and
        // analyze(C,D), three calls. If a time between B and C was dropped, B is still compared
        // with C, the next snapshot present.
        Iterator<UnitDistributeSnapshot> snapshotIterator = snapshotList.iterator();
        UnitDistributeSnapshot before = snapshotIterator.next();
        while (snapshotIterator.hasNext()) {
            UnitDistributeSnapshot after = snapshotIterator.next();
            events.addAll(clusterResourceEventCalculator.analyze(before, after));
            // The after snapshot becomes the next before, so each inner snapshot is compared with
            // both of its neighbors.
            before = after;
        }
        log.info("clusterId={}, eventsCount={}", clusterId, events.size());
        return events;
    }

    /**
     * Joins both stats buckets for one time and returns null unless both are non-empty.
     */
    private UnitDistributeSnapshot unitSnapShot(
            Long clusterId, Map<Long, List<ServerResourceStats>> timestamp2ServerResourceStats,
            Map<Long, List<ClusterUnitViewOfUnit>> timestamp2ClusterUnitViewOfUnit, OffsetDateTime time) {
        // E.g. a time one hour after the epoch gives key 3600; a row stamped 3601 would not match.
        long timestamp = time.toEpochSecond();
        List<ClusterUnitViewOfUnit> unitStatsList = timestamp2ClusterUnitViewOfUnit.get(timestamp);
        List<ServerResourceStats> serverStatsList = timestamp2ServerResourceStats.get(timestamp);
        // Both lists missing is logged at info as a plain gap; a single missing list is logged as
        // a warning below.
        if (CollectionUtils.isEmpty(unitStatsList) && CollectionUtils.isEmpty(serverStatsList)) {
            log.info("no data for snapshot, clusterId={}, time={}", clusterId, time);
            return null;
        }

        if (CollectionUtils.isEmpty(unitStatsList)) {
            log.warn("unable to create snapshot due unitStatsList missed, clusterId={}", clusterId);
            return null;
        }

        if (CollectionUtils.isEmpty(serverStatsList)) {
            log.warn("unable to create snapshot due serverStatsList missed, clusterId={}", clusterId);
            return null;
        }

        UnitDistributeSnapshot snapShot = new UnitDistributeSnapshot();
        snapShot.setDateTime(time);
        snapShot.setUnitResourceStatsList(unitStatsList);
        snapShot.setServerResourceStatsList(serverStatsList);
        return snapShot;
    }

}
