/*
 * Uploads small synthetic server packages through the job test support and checks that the upload
 * handlers stored the JSON metadata found under the package's etc directory. The first test covers
 * parameter and system variable metadata. The second covers scenario default templates. Each test
 * builds names with uniqueName and versions with a System.nanoTime suffix, so lookups by version
 * match only this test's upload. Results are read back through ObParameterService,
 * ObSystemVariableService and ParameterTemplateRepository rather than by inspecting the package.
 */
package com.veldevel.ocp.obops.internal.parameter;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;
import com.veldevel.ocp.core.constant.ob.tenant.ObSystemVariableType;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.metadb.repo.parameter.ParameterTemplateRepository;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The handlers run when a server package is uploaded; the test uploads small packages of its own. */
class PackageMetaJobTest extends JobTestSupport {

    /**
     * Every file in the test packages is placed under this relative prefix, and the upload map
     * keys are built from it.
     */
    private static final String ETC = "./home/admin/oceanbase/etc/";

    @Autowired
    private ObParameterService parameterService;
    @Autowired
    private ObSystemVariableService variableService;
    @Autowired
    private ParameterTemplateRepository templateRepository;

    /** P1: the package's parameter and variable metadata are kept for its version. */
    @Test
    void importsParameterAndVariableMetadata() throws IOException {
        String parameter = uniqueName("jt_param");
        String variable = uniqueName("jt_var");
        // The nanoTime suffix makes each run a distinct version, so getParameterInfo and
        // getVariableInfo by version cannot see rows from earlier runs.
        String version = "4.2.1.0-" + System.nanoTime();
        // The default_value is "1" and enum_names is [OFF, ON], yet the assertion below expects
        // "ON": the stored default is the enum name at index 1, not the raw number. The flags
        // string "GLOBAL | READONLY" is what makes isReadonly true.
        String variables = "{\"" + variable + "\":{\"name\":\"" + variable + "\",\"default_value\":\"1\","
                + "\"data_type\":\"enum\",\"info\":\"i\",\"flags\":\"GLOBAL | READONLY\",\"enum_names\":[\"OFF\",\"ON\"]}}";
        // The range "[1, 100)" is expected back as min "1" and max "100", so the bracket kinds are
        // not carried into the stored strings. An edit_level of DYNAMIC_EFFECTIVE is expected to
        // give needRestart false.
        uploadObPackage(version, Map.of(ETC + "ob_all_available_parameters.json", "[{\"name\":\"" + parameter + "\","
                + "\"section\":\"OBSERVER\",\"scope\":\"CLUSTER\",\"type\":\"INT\",\"range\":\"[1, 100)\","
                + "\"default_value\":\"10\",\"edit_level\":\"DYNAMIC_EFFECTIVE\",\"description\":\"d\"}]",
                ETC + "ob_system_variable_init.json", variables));

        assertThat(parameterService.getParameterInfo(parameter, null, version)).hasValueSatisfying(p -> {
            assertThat(p.getMinValue()).isEqualTo("1");
            assertThat(p.getMaxValue()).isEqualTo("100");
            assertThat(p.getNeedRestart()).isFalse();
        });
        assertThat(variableService.getVariableInfo(version, variable)).hasValueSatisfying(v -> {
            assertThat(v.getValueType()).isEqualTo(ObSystemVariableType.ENUM);
            assertThat(v.getDefaultValue()).isEqualTo("ON");
            assertThat(v.getIsReadonly()).isTrue();
        });

        // without the parameter file, the variables are still imported
        String other = uniqueName("jt_var");
        // This second package has no ob_all_available_parameters.json. The variable JSON is reused
        // with every occurrence of the old name replaced, so both the key and the name field
        // change.
        String otherVersion = "4.2.1.0-" + System.nanoTime();
        uploadObPackage(otherVersion, Map.of(ETC + "ob_system_variable_init.json", variables.replace(variable, other)));
        assertThat(variableService.getVariableInfo(otherVersion, other)).isPresent();
    }

    /** P2: a 4.2.5.0 package's scenario defaults become built-in templates, distributed and standalone. */
    @Test
    void importsScenarioTemplates() throws IOException {
        String version = "4.2.5.0-" + System.nanoTime();
        // Four files are supplied: distributed parameters and variables for express_oltp,
        // standalone parameters for htap, and an empty standalone variable array, which must not
        // stop the other files from being saved.
        uploadObPackage(version, Map.of(ETC + "default_parameter.json", "[{\"scenario\":\"express_oltp\",\"parameters\":"
                + "{\"cluster\":[{\"name\":\"cpu_count\",\"value\":8}],\"tenant\":[]}}]",
                ETC + "default_system_variable.json", "[{\"scenario\":\"express_oltp\",\"variables\":{\"tenant\":"
                + "[{\"name\":\"ob_query_timeout\",\"value\":100}]}}]",
                ETC + "standalone_default_parameter.json", "[{\"scenario\":\"htap\",\"parameters\":{\"cluster\":[],"
                + "\"tenant\":[{\"name\":\"ob_sql_work_area_percentage\",\"value\":30}]}}]",
                ETC + "standalone_default_system_variable.json", "[]"));

        // The files without the standalone_ prefix land under DISTRIBUTED_SHARED_NOTHING. Their
        // parameters and variables for the same scenario are merged into one built-in template.
        assertThat(templateRepository.findByObVersionAndTemplateModeAndScenario(version,
                TemplateMode.DISTRIBUTED_SHARED_NOTHING, ObScenario.EXPRESS_OLTP)).hasValueSatisfying(t -> {
                    assertThat(t.getBuiltIn()).isTrue();
                    assertThat(t.getClusterParametersJson()).contains("cpu_count");
                    assertThat(t.getSystemVariablesJson()).contains("ob_query_timeout");
                });
        // The htap entry comes only from the standalone file, so it appears under STANDALONE with
        // its tenant-level parameter.
        assertThat(templateRepository.findByObVersionAndTemplateModeAndScenario(version, TemplateMode.STANDALONE,
                ObScenario.HTAP)).hasValueSatisfying(t -> assertThat(t.getTenantParametersJson())
                        .contains("ob_sql_work_area_percentage"));
    }
}
