/*
 * Builds alarm counts for many clusters in one call. Alarms of each app type are loaded once, with
 * all statuses, and kept in a map for the call, so clusters sharing an app type reuse one list.
 * Each cluster's params then filter that list in memory by status, scope and exact cluster name
 * and id, and the matches are tallied by level or scope.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.constants.SummaryGroupBy;
import com.veldevel.ocp.alarm.model.AlarmSummaryQueryParams;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRepository;
import com.veldevel.ocp.core.model.alarm.AlarmSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Counts of alarms by level or scope.
 */
@Service
public class AlarmSummaryService {

    @Autowired
    private AlarmRepository alarmRepository;

    /**
     * Per cluster, keyed "name:obClusterId", the counts of its alarms that match the params, one
     * entry per level or scope (empty when none). The lists are mutable.
     */
    public Map<String, List<AlarmSummary>> batchGetOBClusterAlarmSummaries(List<AlarmSummaryQueryParams> paramsList,
            SummaryGroupBy groupBy) {
        Map<OcpAppType, List<AlarmEntity>> alarmsByApp = new HashMap<>();
        Map<String, List<AlarmSummary>> result = new LinkedHashMap<>();
        for (AlarmSummaryQueryParams params : paramsList) {
            // Null statuses means all; given names must match OcpAlarmStatus constants exactly, or
            // valueOf throws IllegalArgumentException.
            Set<OcpAlarmStatus> statuses = params.getAlarmStatuses() == null ? Set.of(OcpAlarmStatus.values())
                    : params.getAlarmStatuses().stream().map(OcpAlarmStatus::valueOf).collect(Collectors.toSet());
            List<AlarmEntity> alarms = alarmsByApp.computeIfAbsent(params.getAppType(),
                    app -> alarmRepository.findByAppTypeAndStatusIn(app, Set.of(OcpAlarmStatus.values())));
            Map<Object, AlarmSummary> summaries = new LinkedHashMap<>();
            // Cluster name and id must both equal the params' values; Objects.equals lets a null
            // param match only alarms whose field is also null.
            alarms.stream()
                    .filter(a -> statuses.contains(a.getStatus()))
                    .filter(a -> params.getAlarmScope() == null || params.getAlarmScope() == a.getScope())
                    .filter(a -> Objects.equals(params.getObClusterName(), a.getObClusterName())
                            && Objects.equals(params.getObClusterId(), a.getObClusterId()))
                    .forEach(a -> {
                        boolean byScope = groupBy == SummaryGroupBy.SCOPE;
                        // The key is the scope or level itself, and the LinkedHashMap keeps
                        // first-seen order: alarms WARNING, CRITICAL, WARNING give [WARNING 2,
                        // CRITICAL 1].
                        AlarmSummary summary = summaries.computeIfAbsent(byScope ? a.getScope() : a.getLevel(),
                                k -> byScope ? new AlarmSummary(null, a.getScope(), 0L)
                                        : new AlarmSummary(a.getLevel(), null, 0L));
                        summary.setCount(summary.getCount() + 1);
                    });
            // every cluster gets a key, so merging two results never meets a missing list
            result.put(params.getObClusterName() + ":" + params.getObClusterId(), new ArrayList<>(summaries.values()));
        }
        return result;
    }
}
