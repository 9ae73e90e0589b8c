/*
 * Records one occurrence of an alarm in the metadb within a transaction. It looks for an ACTIVE
 * alarm of the same type whose labels equal the given ones; otherwise it builds a new ACTIVE
 * entity whose app type, scope, level and cluster fields come from the labels and type. Either way
 * the occurrence count and last time are updated and the entity is saved.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRepository;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alarms kept in the metadb. An alarm of a type and labels that is still active is counted again
 * instead of raised twice. The label "app" (OCEANBASE, LOG) gives the app type, OCEANBASE by default.
 */
@Slf4j
@Service
public class OcpAlarmService {

    private static final String DEFAULT_LEVEL = "WARNING";
    /**
     * Levels by alarm type when the alarm names none; a blank level on ob_tenant_info_sync_failed
     * yields CRITICAL, an unlisted type WARNING.
     */
    private static final Map<String, String> LEVELS = Map.of(
            "ob_tenant_info_sync_failed", "CRITICAL",
            "ob_tenant_name_mismatch", "WARNING",
            "ob_arbitration_auto_replace", "NOTICE");

    @Autowired
    private AlarmRepository alarmRepository;

    @Transactional(rollbackFor = Exception.class)
    public AlarmEntity create(OcpAlarm alarm) {
        // A sorted copy, so the stored labels do not share the caller's map; null labels become
        // empty and match only alarms stored with empty labels.
        Map<String, String> labels = alarm.getLabels() == null ? new TreeMap<>() : new TreeMap<>(alarm.getLabels());
        Optional<AlarmEntity> active = alarmRepository.findByAlarmTypeAndStatus(alarm.getAlarmType(), OcpAlarmStatus.ACTIVE)
                .stream().filter(a -> labels.equals(a.getLabels())).findFirst();
        OffsetDateTime now = OffsetDateTime.now();
        AlarmEntity entity = active.orElseGet(() -> {
            // A missing or unknown app label falls back to OCEANBASE; the match ignores case, so
            // "log" gives LOG and scope OCEANBASELOG.
            OcpAppType appType = EnumUtils.getEnumIgnoreCase(OcpAppType.class, labels.get("app"), OcpAppType.OCEANBASE);
            AlarmEntity e = new AlarmEntity();
            e.setAlarmType(alarm.getAlarmType());
            e.setAppType(appType);
            e.setScope(appType == OcpAppType.LOG ? OcpAlarmScope.OCEANBASELOG : OcpAlarmScope.OCEANBASE);
            e.setLevel(StringUtils.defaultIfBlank(alarm.getLevel(), LEVELS.getOrDefault(alarm.getAlarmType(), DEFAULT_LEVEL)));
            e.setStatus(OcpAlarmStatus.ACTIVE);
            e.setObClusterName(labels.get("ob_cluster_name"));
            e.setObClusterId(labels.get("ob_cluster_id"));
            e.setLabels(labels);
            // Starts at zero because the shared increment below counts the first occurrence, so a
            // new alarm is saved with 1.
            e.setOccurrences(0);
            e.setFirstOccurTime(now);
            return e;
        });
        entity.setOccurrences(entity.getOccurrences() + 1);
        entity.setLastOccurTime(now);
        log.info("alarm {} {} (occurrence {})", entity.getAlarmType(), labels, entity.getOccurrences());
        return alarmRepository.save(entity);
    }
}
