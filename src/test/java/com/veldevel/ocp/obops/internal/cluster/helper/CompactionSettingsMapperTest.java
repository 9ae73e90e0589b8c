/*
 * Unit tests for CompactionSettingsMapper in both directions. In the first direction, settings
 * become parameter name-value pairs: the duty time is normalized, the timeout is written in hours,
 * and setting a time while the duty is disabled is refused. In the other direction, cluster
 * parameters become settings: parameters the mapper does not know are ignored, minute timeouts
 * become hours, and "disable" clears the enabled flag. No Spring context or database is involved.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionSettingsMapper.ParameterNameValuePair;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Compaction settings map to cluster parameters and back. */
class CompactionSettingsMapperTest {

    /**
     * Collectors.toMap throws on duplicate keys, so every test that uses this helper also checks
     * that each parameter name appears at most once.
     */
    private static Map<String, String> toMap(ClusterCompactionSettings settings) {
        return CompactionSettingsMapper.settingsToNameValuePairs(settings).stream()
                .collect(Collectors.toMap(ParameterNameValuePair::getName, ParameterNameValuePair::getValue));
    }

    @Test
    void settingsBecomeParametersWithNormalizedDutyTimeAndHourTimeout() {
        ClusterCompactionSettings settings = new ClusterCompactionSettings();
        settings.setMajorFreezeDutyTime("2:5");
        settings.setZoneCompactionTimeoutHours(3);
        settings.setCompactionThreadCount(8);
        settings.setEnableCompactionByTurn(true);

        // The four set fields give exactly four pairs; fields left unset produce no pair. "2:5"
        // pads to "02:05", and 3 hours becomes "3h".
        assertThat(toMap(settings)).containsExactlyInAnyOrderEntriesOf(Map.of("major_freeze_duty_time", "02:05",
                "zone_merge_timeout", "3h", "merge_thread_count", "8", "enable_merge_by_turn", "true"));
        // Normalization is written back into the settings object, not only into the pair.
        assertThat(settings.getMajorFreezeDutyTime()).isEqualTo("02:05");
    }

    @Test
    void disabledDutyWritesDisableAndRejectsAGivenTime() {
        ClusterCompactionSettings settings = new ClusterCompactionSettings();
        settings.setMajorFreezeDutyEnabled(false);
        assertThat(toMap(settings)).containsExactly(Map.entry("major_freeze_duty_time", "disable"));

        settings.setMajorFreezeDutyTime("02:00");
        // This is the JDK IllegalArgumentException with a fixed message, unlike the error-coded
        // core exception expected below.
        assertThatThrownBy(() -> toMap(settings)).isInstanceOf(java.lang.IllegalArgumentException.class)
                .hasMessage("major freeze duty disabled but duty time given");
    }

    @Test
    void invalidDutyTimeIsAParameterValueError() {
        ClusterCompactionSettings settings = new ClusterCompactionSettings();
        // 25 is outside the 0 to 23 hour range, so the value is rejected as an invalid parameter
        // value carrying an error code.
        settings.setMajorFreezeDutyTime("25:00");
        assertThatThrownBy(() -> toMap(settings)).isInstanceOf(IllegalArgumentException.class)
                .extracting(e -> ((IllegalArgumentException) e).getErrorCode())
                .isEqualTo(ErrorCodes.OB_CLUSTER_PARAMETER_INVALID_VALUE);
    }

    @Test
    void parametersBecomeSettingsIgnoringOthers() {
        // 180m becomes 3 hours, and 5 becomes the minor freeze count. cpu_count matches no setting
        // and is dropped, so the thread count stays null.
        ClusterCompactionSettings settings = CompactionSettingsMapper.settingsFromParameters(List.of(
                ClusterParameter.ofClusterScope("major_freeze_duty_time", "disable"),
                ClusterParameter.ofClusterScope("zone_merge_timeout", "180m"),
                ClusterParameter.ofClusterScope("minor_freeze_times", "5"),
                ClusterParameter.ofClusterScope("cpu_count", "16")));

        assertThat(settings.getMajorFreezeDutyEnabled()).isFalse();
        assertThat(settings.getMajorFreezeDutyTime()).isEqualTo("disable");
        assertThat(settings.getZoneCompactionTimeoutHours()).isEqualTo(3);
        assertThat(settings.getMinorFreezeTimes()).isEqualTo(5);
        assertThat(settings.getCompactionThreadCount()).isNull();

        ClusterCompactionSettings enabled = CompactionSettingsMapper.settingsFromParameters(
                List.of(ClusterParameter.ofClusterScope("major_freeze_duty_time", "2:00")));
        assertThat(enabled.getMajorFreezeDutyEnabled()).isTrue();
        assertThat(enabled.getMajorFreezeDutyTime()).isEqualTo("02:00");
    }
}
