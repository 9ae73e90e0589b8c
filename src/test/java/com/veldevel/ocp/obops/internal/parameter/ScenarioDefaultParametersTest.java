/*
 * Plain unit tests, without Spring, of the scenario default code. The first test checks that
 * ScenarioDefaultParameterParser merges a parameter JSON and a variable JSON into one entry per
 * recognised scenario, and that it rejects a null document. The second checks that
 * ScenarioDefaultParameterSaver.isActive decides from the package file name alone whether a
 * package is read.
 */
package com.veldevel.ocp.obops.internal.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScenarioDefaultParametersTest {

    /**
     * The "unknown" scenario has no ObScenario match, and the assertion below expects it to be
     * dropped rather than to fail the parse.
     */
    private static final String PARAMETERS = "[{\"scenario\":\"express_oltp\",\"parameters\":{"
            + "\"cluster\":[{\"name\":\"cpu_count\",\"value\":8}],\"tenant\":[{\"name\":\"ob_query_timeout\",\"value\":\"10s\"}]}},"
            + "{\"scenario\":\"unknown\",\"parameters\":{\"cluster\":[],\"tenant\":[]}}]";
    /**
     * The scenario is spelled "OLAP" here and lower case in the other file; both map to ObScenario
     * values.
     */
    private static final String VARIABLES = "[{\"scenario\":\"OLAP\",\"variables\":{"
            + "\"tenant\":[{\"name\":\"ob_sql_work_area_percentage\",\"value\":30}]}}]";

    @Test
    void filesAreMergedPerKnownScenario() {
        List<ScenarioDefaultParameters> result = new ScenarioDefaultParameterParser().parse(PARAMETERS, VARIABLES);
        // The parser's output order is not part of its contract, so the list is sorted by enum
        // declaration order before indexing; this puts EXPRESS_OLTP first.
        result.sort(Comparator.comparing(ScenarioDefaultParameters::getScenario));
        assertThat(result).extracting(ScenarioDefaultParameters::getScenario)
                .containsExactly(ObScenario.EXPRESS_OLTP, ObScenario.OLAP);
        assertThat(result.get(0).getObClusterParameters())
                .containsExactly(new ScenarioDefaultParameters.Parameter("cpu_count", 8));
        // express_oltp has no entry in the variable file, so it gets an empty variable list. OLAP
        // exists only in the variable file, so it still yields an entry.
        assertThat(result.get(0).getSystemVariables()).isEmpty();
        assertThat(result.get(1).getSystemVariables())
                .containsExactly(new ScenarioDefaultParameters.Parameter("ob_sql_work_area_percentage", 30));
        // The literal JSON "null" parses to no value, and the parser raises a NullPointerException
        // naming the argument.
        assertThatThrownBy(() -> new ScenarioDefaultParameterParser().parse("null", VARIABLES))
                .isInstanceOf(NullPointerException.class).hasMessageContaining("invalid defaultParameterJson");
    }

    @Test
    void onlyServerPackagesFrom425AreRead() {
        ScenarioDefaultParameterSaver saver = new ScenarioDefaultParameterSaver();
        assertThat(saver.isActive("oceanbase-4.2.5.0-100000052024.el7.x86_64.rpm")).isTrue();
        assertThat(saver.isActive("oceanbase-ce-4.3.0.1-100000242024.el8.x86_64.rpm")).isTrue();
        assertThat(saver.isActive("oceanbase-4.2.4.0-100000012024.el7.x86_64.rpm")).isFalse();
        assertThat(saver.isActive("oceanbase-4.2.10.0-100000012024.el7.x86_64.rpm")).isTrue();
        assertThat(saver.isActive("obproxy-4.3.0.0-1.el7.x86_64.rpm")).isFalse();
    }
}
