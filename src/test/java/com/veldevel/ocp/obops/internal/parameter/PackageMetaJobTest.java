package com.veldevel.ocp.obops.internal.parameter;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;
import com.veldevel.ocp.core.constant.ob.tenant.ObSystemVariableType;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.metadb.repo.parameter.ParameterTemplateRepository;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.service.event.RpmExtractListener.RpmUploadedEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/** The handlers run when a server package is uploaded; the test uploads small packages of its own. */
class PackageMetaJobTest extends JobTestSupport {

    private static final String ETC = "./home/admin/oceanbase/etc/";

    @Autowired
    private ApplicationEventPublisher publisher;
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
        String version = "4.2.1.0-" + System.nanoTime();
        String variables = "{\"" + variable + "\":{\"name\":\"" + variable + "\",\"default_value\":\"1\","
                + "\"data_type\":\"enum\",\"info\":\"i\",\"flags\":\"GLOBAL | READONLY\",\"enum_names\":[\"OFF\",\"ON\"]}}";
        upload(version, Map.of(ETC + "ob_all_available_parameters.json", "[{\"name\":\"" + parameter + "\","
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
        String otherVersion = "4.2.1.0-" + System.nanoTime();
        upload(otherVersion, Map.of(ETC + "ob_system_variable_init.json", variables.replace(variable, other)));
        assertThat(variableService.getVariableInfo(otherVersion, other)).isPresent();
    }

    /** P2: a 4.2.5.0 package's scenario defaults become built-in templates, distributed and standalone. */
    @Test
    void importsScenarioTemplates() throws IOException {
        String version = "4.2.5.0-" + System.nanoTime();
        upload(version, Map.of(ETC + "default_parameter.json", "[{\"scenario\":\"express_oltp\",\"parameters\":"
                + "{\"cluster\":[{\"name\":\"cpu_count\",\"value\":8}],\"tenant\":[]}}]",
                ETC + "default_system_variable.json", "[{\"scenario\":\"express_oltp\",\"variables\":{\"tenant\":"
                + "[{\"name\":\"ob_query_timeout\",\"value\":100}]}}]",
                ETC + "standalone_default_parameter.json", "[{\"scenario\":\"htap\",\"parameters\":{\"cluster\":[],"
                + "\"tenant\":[{\"name\":\"ob_sql_work_area_percentage\",\"value\":30}]}}]",
                ETC + "standalone_default_system_variable.json", "[]"));

        assertThat(templateRepository.findByObVersionAndTemplateModeAndScenario(version,
                TemplateMode.DISTRIBUTED_SHARED_NOTHING, ObScenario.EXPRESS_OLTP)).hasValueSatisfying(t -> {
                    assertThat(t.getBuiltIn()).isTrue();
                    assertThat(t.getClusterParametersJson()).contains("cpu_count");
                    assertThat(t.getSystemVariablesJson()).contains("ob_query_timeout");
                });
        assertThat(templateRepository.findByObVersionAndTemplateModeAndScenario(version, TemplateMode.STANDALONE,
                ObScenario.HTAP)).hasValueSatisfying(t -> assertThat(t.getTenantParametersJson())
                        .contains("ob_sql_work_area_percentage"));
    }

    /** An rpm (lead, two empty headers, gzip cpio payload) holding the files, published as uploaded. */
    private void upload(String version, Map<String, String> files) throws IOException {
        File rpm = Files.createTempFile("jt", ".rpm").toFile();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new GzipCompressorOutputStream(payload))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                CpioArchiveEntry entry = new CpioArchiveEntry(file.getKey(), data.length);
                entry.setMode(CpioConstants.C_ISREG | 0644);
                cpio.putArchiveEntry(entry);
                cpio.write(data);
                cpio.closeArchiveEntry();
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rpm))) {
            out.write(new byte[96]);
            for (int header = 0; header < 2; header++) {
                out.writeInt(0x8EADE801);
                out.write(new byte[12]);
            }
            out.write(payload.toByteArray());
        }
        publisher.publishEvent(new RpmUploadedEvent("oceanbase-" + version + ".el7.x86_64.rpm", rpm));
        rpm.delete();
    }
}
