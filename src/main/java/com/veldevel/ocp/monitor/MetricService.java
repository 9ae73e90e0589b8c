/*
 * Reads stored metric samples from MetricSampleRepository and turns them into one value per step.
 * loadSeries fetches the samples from one step before the start to the end, filters them and
 * groups them by name and sorted labels; steps lists the step times, and valueAt picks a series'
 * value at one step. querySeries sums those values per metric and group-by labels into
 * SeriesMetricValues. queryForList instead pivots them into one row per step time and label set,
 * and converts each row to the caller's type through the JSON mapper.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Range queries over the stored metric points. At each step time t a series has the value of its
 * last point in (t - step, t]; a series without such a point has none at t.
 */
@Service
public class MetricService {

    @Autowired
    private MetricSampleRepository metricSampleRepository;

    /** One series per metric and value combination of the group-by labels, summed over its series. */
    public List<SeriesMetricValues> querySeries(MetricQueryParams params) {
        // Insertion order keeps the groups in the order in which their first series was loaded.
        Map<String, SeriesMetricValues> result = new LinkedHashMap<>();
        long step = params.step();
        for (Map.Entry<SeriesKey, List<MetricSampleEntity>> series : loadSeries(params, null).entrySet()) {
            SeriesKey key = series.getKey();
            // A TreeMap fixes the label order, so the same label values always give the same key
            // string.
            Map<String, String> groupLabels = new TreeMap<>();
            (params.getGroupBy().isEmpty() ? key.labels.keySet() : params.getGroupBy())
                    .forEach(label -> groupLabels.put(label, key.labels.get(label)));
            // The key is the metric name followed by the map's toString, e.g. cpu{host=a}. A
            // group-by label that a series lacks maps to null, so all series lacking it share one
            // group.
            SeriesMetricValues values = result.computeIfAbsent(key.name + groupLabels, k -> {
                SeriesMetricValues v = SeriesMetricValues.builder().metric(key.name).labels(groupLabels).build();
                // Every step gets a point up front with a null value, so gaps show as nulls rather
                // than as missing points.
                steps(params).forEach(t -> v.getData().add(new SeriesMetricValues.Point(t, null)));
                return v;
            });
            for (SeriesMetricValues.Point point : values.getData()) {
                Double value = valueAt(series.getValue(), point.getTimestamp(), step);
                if (value != null) {
                    // A point stays null until some series has a value there; e.g. two series with
                    // 3.0 and 4.0 at one step give 7.0.
                    point.setValue(point.getValue() == null ? value : point.getValue() + value);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Rows of the given type, one per step time and label set: the labels and the values of the
     * metrics whose names are the type's fields (snake_case names and labels give camelCase
     * fields), and "timestamp", the step time in epoch seconds. Only metrics named by the params
     * when it names any.
     */
    public <T> List<T> queryForList(MetricQueryParams params, Class<T> type) {
        Set<String> fields = new HashSet<>();
        // Collects the field names of the type and its superclasses, private ones included,
        // stopping before Object.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fields.add(field.getName());
            }
        }
        long step = params.step();
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map.Entry<SeriesKey, List<MetricSampleEntity>> series : loadSeries(params, fields).entrySet()) {
            SeriesKey key = series.getKey();
            // The step list is rebuilt for each series.
            for (Long t : steps(params)) {
                Double value = valueAt(series.getValue(), t, step);
                if (value == null) {
                    continue;
                }
                // The row key joins the step time and the label map, e.g. 60 {host=a}. Metrics
                // with identical labels at the same step share one row, each adding its own
                // column; a step where a series has no value adds nothing.
                Map<String, Object> row = rows.computeIfAbsent(t + " " + key.labels, k -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    // Labels become camelCase keys, e.g. tenant_name becomes tenantName.
                    key.labels.forEach((label, v) -> r.put(camelCase(label), v));
                    r.put("timestamp", t);
                    return r;
                });
                // If two metric names give the same camelCase name, the later series overwrites
                // the earlier one's value in the row.
                row.put(camelCase(key.name), value);
            }
        }
        return rows.values().stream().map(row -> JsonUtils.mapper().convertValue(row, type)).collect(Collectors.toList());
    }

    /** The matching points by series, in time order; only metrics whose camelCase name is in fields when given. */
    private Map<SeriesKey, List<MetricSampleEntity>> loadSeries(MetricQueryParams params, Set<String> fields) {
        Validate.notNull(params.getStartTime(), "startTime require not null");
        Validate.notNull(params.getEndTime(), "endTime require not null");
        // from is pulled back one step, so the first step time can use a point in (start - step,
        // start].
        long from = params.getStartTime().toEpochSecond() - params.step();
        long to = params.getEndTime().toEpochSecond();
        // With no metric names given, the samples of all metrics in the range are loaded.
        List<MetricSampleEntity> samples = params.getMetrics().isEmpty()
                ? metricSampleRepository.findByTimestampBetweenOrderByTimestampAsc(from, to)
                : metricSampleRepository.findByNameInAndTimestampBetweenOrderByTimestampAsc(params.getMetrics(), from, to);
        Map<SeriesKey, List<MetricSampleEntity>> series = new LinkedHashMap<>();
        // Labels are copied into a TreeMap, so equal label sets form one SeriesKey whatever their
        // order; a null label map counts as empty.
        samples.stream()
                .filter(s -> fields == null || fields.contains(camelCase(s.getName())))
                .filter(s -> matches(s, params.getPrometheusLabels()))
                .forEach(s -> series.computeIfAbsent(new SeriesKey(s.getName(),
                        s.getLabels() == null ? new TreeMap<>() : new TreeMap<>(s.getLabels())),
                        k -> new ArrayList<>()).add(s));
        return series;
    }

    private static boolean matches(MetricSampleEntity sample, List<OcpPrometheusLabel> labels) {
        // Every query label must match exactly. A label missing from the sample compares as null,
        // and an empty label list matches every sample.
        Map<String, String> sampleLabels = sample.getLabels() == null ? Map.of() : sample.getLabels();
        return labels.stream().allMatch(l -> Objects.equals(sampleLabels.get(l.getLabelKey()), l.getLabelValue()));
    }

    private static List<Long> steps(MetricQueryParams params) {
        List<Long> steps = new ArrayList<>();
        // Both ends are included, starting from the untruncated start: start 0, end 120 and step
        // 60 give 0, 60, 120.
        for (long t = params.getStartTime().toEpochSecond(); t <= params.getEndTime().toEpochSecond();
                t += params.step()) {
            steps.add(t);
        }
        return steps;
    }

    /**
     * Relies on the points being in ascending time: it stops at the first point after t and keeps
     * the last one above t - step. With step 60 and t = 60, points at 10 and 50 give the value at
     * 50, while a point at exactly 0 falls outside (0, 60].
     */
    private static Double valueAt(List<MetricSampleEntity> points, long t, long step) {
        Double value = null;
        for (MetricSampleEntity point : points) {
            if (point.getTimestamp() > t) {
                break;
            }
            if (point.getTimestamp() > t - step) {
                value = point.getValue();
            }
        }
        return value;
    }

    /**
     * An underscore upper-cases the next character only once something has been written, so
     * _cpu_used becomes cpuUsed; doubled underscores act as one, and a trailing one is dropped.
     */
    private static String camelCase(String name) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Record equality over name and labels makes this the grouping key in loadSeries.
     */
    private record SeriesKey(String name, TreeMap<String, String> labels) {
    }
}
