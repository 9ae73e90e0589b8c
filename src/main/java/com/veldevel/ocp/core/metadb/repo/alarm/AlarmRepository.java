/*
 * Spring Data derives both finders from their names. One returns the alarms of one type in one
 * status; the other returns the alarms of one app type in any of several statuses.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmRepository extends JpaRepository<AlarmEntity, Long> {

    List<AlarmEntity> findByAlarmTypeAndStatus(String alarmType, OcpAlarmStatus status);

    List<AlarmEntity> findByAppTypeAndStatusIn(OcpAppType appType, Collection<OcpAlarmStatus> statuses);
}
