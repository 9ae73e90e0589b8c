/*
 * Converts between a ClusterCompactionSettings object and a flat set of cluster parameter
 * name/value pairs, in both directions. Writing settings out checks and normalizes the major
 * freeze duty time, turns the object into a string map with Jackson, renames each field through a
 * fixed field-to-parameter BiMap (dropping nulls and unmapped fields), then adds
 * zone_merge_timeout and the disable marker by hand. Reading parameters in keeps only known
 * compaction names, renames them back through the inverse map, lets Jackson build the object, then
 * calcAdditional derives the timeout hours and the duty-enabled flag. The name maps and name set
 * are built once in static blocks and then only read.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obsdk.util.model.ObConfigDuration;
import com.veldevel.ocp.obsdk.util.model.ObConfigMoment;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class CompactionSettingsMapper {

    /**
     * Written to major_freeze_duty_time when the duty is turned off; also accepted, in any letter
     * case, as the incoming duty time in that case.
     */
    private static final String DISABLE = "disable";
    private static final ObjectMapper objectMapper = JacksonFactory.jsonMapper();

    /**
     * map from field name in {@link ClusterCompactionSettings}
     * to parameter name in Oceanbase cluster
     */
    private static final BiMap<String, String> settingField2ParameterNameMap = HashBiMap.create();
    /**
     * Inverse view of settingField2ParameterNameMap, used when reading parameters back into
     * settings.
     */
    private static final BiMap<String, String> parameterName2SettingFieldMap;

    static {
        // Parameter names must stay unique, because HashBiMap.put rejects a value already bound to
        // another key and the class would then fail to initialize.
        settingField2ParameterNameMap.put("majorFreezeDutyTime", "major_freeze_duty_time");
        settingField2ParameterNameMap.put("compactionThreadCount", "merge_thread_count");
        settingField2ParameterNameMap.put("enableCompactionByTurn", "enable_merge_by_turn");
        settingField2ParameterNameMap.put("zoneCompactionConcurrency", "zone_merge_concurrency");
        settingField2ParameterNameMap.put("minorCompactTrigger", "minor_compact_trigger");
        settingField2ParameterNameMap.put("minorFreezeTimes", "minor_freeze_times");
        settingField2ParameterNameMap.put("minorCompactionConcurrency", "minor_merge_concurrency");
        settingField2ParameterNameMap.put("freezeTriggerPercentage", "freeze_trigger_percentage");
        settingField2ParameterNameMap.put("defaultProgressiveCompactionNum", "default_progressive_merge_num");

        // BiMap.inverse returns a view backed by the forward map, so the two directions cannot
        // drift apart.
        parameterName2SettingFieldMap = settingField2ParameterNameMap.inverse();
    }

    private static final Set<String> allCompactionParameterNamesSet;

    static {
        // This block must stay below the one that fills the maps, since static initializers run in
        // textual order and parameterName2SettingFieldMap would otherwise still be null here.
        allCompactionParameterNamesSet = new HashSet<>(parameterName2SettingFieldMap.keySet());
        // zone_merge_timeout has no field mapping because its value needs a unit conversion to and
        // from zoneCompactionTimeoutHours, done separately in both directions.
        allCompactionParameterNamesSet.add("zone_merge_timeout");
    }

    private static Set<String> allCompactionParameterNamesSet() {
        return allCompactionParameterNamesSet;
    }

    static List<ClusterParameter> settingsToParameters(ClusterCompactionSettings settings) {
        List<ParameterNameValuePair> valuePairs = settingsToNameValuePairs(settings);
        return valuePairs.stream()
                .map(valuePair -> ClusterParameter.ofClusterScope(valuePair.getName(), valuePair.getValue()))
                .collect(Collectors.toList());
    }

    public static List<ParameterNameValuePair> settingsToNameValuePairs(ClusterCompactionSettings settings) {
        Boolean majorFreezeDutyEnabled = settings.getMajorFreezeDutyEnabled();
        String majorFreezeDutyTime = settings.getMajorFreezeDutyTime();
        // Only an explicit false disables the duty; null counts as not disabled, so a given duty
        // time is then parsed and checked.
        boolean majorFreezeDutyDisabled = Objects.nonNull(majorFreezeDutyEnabled) && majorFreezeDutyEnabled == false;
        if (majorFreezeDutyDisabled) {
            // Validate.isTrue throws java.lang.IllegalArgumentException, which is not converted to
            // the error-coded exception the else branch uses.
            Validate.isTrue(
                StringUtils.isEmpty(majorFreezeDutyTime) || DISABLE.equalsIgnoreCase(majorFreezeDutyTime),
                "major freeze duty disabled but duty time given"
            );
        } else {
            if (Objects.nonNull(majorFreezeDutyTime)) {
                try {
                    // Parsing and re-rendering normalizes the duty time, and the normalized form
                    // is written back into the caller's settings object, which this method
                    // mutates.
                    ObConfigMoment moment = ObConfigMoment.parse(majorFreezeDutyTime);
                    String formattedValue = moment.toValue();
                    if (!majorFreezeDutyTime.equals(formattedValue)) {
                        log.warn("no standard major_freeze_duty_time format, given={}, formattedTo={}", majorFreezeDutyTime, formattedValue);
                        settings.setMajorFreezeDutyTime(formattedValue);
                    }
                } catch (java.lang.IllegalArgumentException e) {
                    // A parse failure is reported with the parameter name and the raw given value.
                    throw new IllegalArgumentException(e, ErrorCodes.OB_CLUSTER_PARAMETER_INVALID_VALUE, "major_freeze_duty_time", majorFreezeDutyTime);
                }
            }
        }

        // Every bean property, including unmapped ones such as majorFreezeDutyEnabled and
        // zoneCompactionTimeoutHours, lands in this string map; the next step removes them.
        Map<String, String> settingField2ValueMap = objectMapper.convertValue(settings, new TypeReference<Map<String, String>>() {
        });
        // Null values are dropped here, so only fields the caller set become parameters.
        Map<String, String> parameterName2ValueMap = settingsMap2ParametersMap(settingField2ValueMap);

        Integer zoneCompactionTimeoutHours = settings.getZoneCompactionTimeoutHours();
        if (Objects.nonNull(zoneCompactionTimeoutHours)) {
            ObConfigDuration duration = ObConfigDuration.ofHours(zoneCompactionTimeoutHours);
            parameterName2ValueMap.put("zone_merge_timeout", duration.toHour());
        }

        // Runs last so that "disable" replaces any empty or "disable" duty time copied from the
        // settings.
        if (majorFreezeDutyDisabled) {
            parameterName2ValueMap.put("major_freeze_duty_time", DISABLE);
        }
        // The list order follows HashMap iteration and is not defined.
        return parameterName2ValueMap.entrySet().stream()
                .map(entry -> new ParameterNameValuePair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException on two pairs with the same name and
     * NullPointerException on a null value.
     */
    static ClusterCompactionSettings settingsFromNameValuePairs(List<ParameterNameValuePair> nameValuePairs) {
        Map<String, String> parameterName2ValueMap = nameValuePairs.stream()
                .filter(parameter -> allCompactionParameterNamesSet().contains(parameter.getName()))
                .collect(Collectors.toMap(ParameterNameValuePair::getName, ParameterNameValuePair::getValue));

        Map<String, String> settingField2ValueMap = parametersMap2SettingsMap(parameterName2ValueMap);

        ClusterCompactionSettings settings = objectMapper.convertValue(settingField2ValueMap, ClusterCompactionSettings.class);
        // Must run after convertValue, since it reads and rewrites the duty time that Jackson just
        // set.
        calcAdditional(settings, parameterName2ValueMap);
        return settings;
    }

    public static ClusterCompactionSettings settingsFromParameters(List<ClusterParameter> parameters) {
        Map<String, String> parameterName2ValueMap = parameters.stream()
                .filter(parameter -> allCompactionParameterNamesSet().contains(parameter.getName()))
                .collect(Collectors.toMap(ClusterParameter::getName, CompactionSettingsMapper::valueFromParameter));

        Map<String, String> settingField2ValueMap = parametersMap2SettingsMap(parameterName2ValueMap);

        ClusterCompactionSettings settings = objectMapper.convertValue(settingField2ValueMap, ClusterCompactionSettings.class);
        calcAdditional(settings, parameterName2ValueMap);
        return settings;
    }

    private static void calcAdditional(ClusterCompactionSettings settings, Map<String, String> parameterName2ValueMap) {

        // Reads the raw map because zone_merge_timeout has no field mapping and is absent from the
        // Jackson-built object.
        String value = parameterName2ValueMap.get("zone_merge_timeout");
        if (value != null) {
            ObConfigDuration parse = ObConfigDuration.parse(value);
            settings.setZoneCompactionTimeoutHours(parse.toHourValue());
        }
        String majorFreezeDutyTime = settings.getMajorFreezeDutyTime();
        // With no duty time, majorFreezeDutyEnabled stays whatever Jackson left it, normally null.
        if (StringUtils.isNotEmpty(majorFreezeDutyTime)) {
            ObConfigMoment moment = ObConfigMoment.parse(majorFreezeDutyTime);
            settings.setMajorFreezeDutyEnabled(!moment.isDisable());
            settings.setMajorFreezeDutyTime(moment.toValue());
        }
    }

    /**
     * Only the current value is used; Validate.notEmpty throws when its value set is null or
     * empty.
     */
    private static String valueFromParameter(ClusterParameter parameter) {
        Set<String> values = parameter.getCurrentValue().getValues();
        Validate.notEmpty(values, "value not found for parameter " + parameter.getName());
        if (values.size() > 1) {
            log.warn("multiple values for parameter, will use first value, parameterName={}", parameter.getName());
        }
        // With several values, which one is "first" depends on the Set's iteration order.
        return values.iterator().next();
    }

    /**
     * Null values must be filtered out before toMap, which rejects them; fields with no parameter
     * name are dropped too.
     */
    private static Map<String, String> settingsMap2ParametersMap(Map<String, String> settingField2ValueMap) {
        return settingField2ValueMap.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue()) && Objects.nonNull(settingField2ParameterNameMap.get(entry.getKey())))
                .collect(Collectors.toMap(entry -> settingField2ParameterNameMap.get(entry.getKey()), Map.Entry::getValue));
    }

    /**
     * Unknown parameter names are dropped; values are not null-checked, so a null value makes
     * toMap throw NullPointerException.
     */
    private static Map<String, String> parametersMap2SettingsMap(Map<String, String> parameterName2ValueMap) {
        return parameterName2ValueMap.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getKey()) && Objects.nonNull(parameterName2SettingFieldMap.get(entry.getKey())))
                .collect(Collectors.toMap(entry -> parameterName2SettingFieldMap.get(entry.getKey()), Map.Entry::getValue));
    }

    /**
     * Plain name/value holder; Lombok supplies accessors, equals, hashCode and both constructors.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ParameterNameValuePair {
        private String name;
        private String value;
    }
}
