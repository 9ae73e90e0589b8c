/*
 * Checks that ObErrorTranslator maps an OceanBaseException's code and message to an ObErrors entry
 * and extracts data, such as the tenant id, from the message. That data must stay per instance
 * even when translators run on several threads at once. Unmatched errors give null, and
 * ObExecuteDiagnoser falls back to a common diagnosis.
 */
package com.veldevel.ocp.obops.internal.diag;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ObErrorTranslatorTest {

    /**
     * Builds an exception from a null first argument, the given SQL, code and message, and a fixed
     * SQLState.
     */
    private static OceanBaseException error(String sql, int code, String message) {
        return new OceanBaseException(null, sql, code, "HY000", message);
    }

    @Test
    void stopServerWithoutPaxosMajorityIsTranslatedWithTheTenant() {
        ObErrorTranslator translator = new ObErrorTranslator(error("ALTER SYSTEM STOP SERVER '1.1.1.1:2882'", 4179,
                "Tenant(1002) LS(1) has no enough valid paxos member after stop server"), true);
        assertThat(translator.translate()).isEqualTo(ObErrors.STOP_SERVER_PAXOS_MEMBER_NOT_ENOUGH);
        // The tenant id is taken from the Tenant(...) part of the message.
        assertThat(translator.getData()).containsEntry("obTenantId", "1002");
        assertThat(ObErrors.STOP_SERVER_PAXOS_MEMBER_NOT_ENOUGH.getCode()).isEqualTo("OBE40001");
    }

    @Test
    void translatorsOnSeveralThreadsKeepTheirOwnTenant() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Long>> wrong = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                String tenantId = String.valueOf(1001 + i);
                // Each of the 8 tasks runs 5000 translations for its own tenant id, 1001 to 1008,
                // and counts those whose extracted id differs. Any state shared between
                // translators would show up as a nonzero count.
                wrong.add(pool.submit(() -> IntStream.range(0, 5000).filter(n -> {
                    ObErrorTranslator translator = new ObErrorTranslator(error("alter system stop server 'x'", 4179,
                            "Tenant(" + tenantId + ") LS(1) has no enough valid paxos member after stop server"), true);
                    translator.translate();
                    return !tenantId.equals(translator.getData().get("obTenantId"));
                }).count()));
            }
            for (Future<Long> count : wrong) {
                assertThat(count.get()).isZero();
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void otherErrorsFallBackToTheCommonDiagnosis() {
        assertThat(new ObErrorTranslator(error("alter system delete server 'x'", 4002, "Invalid argument")).translate())
                .isEqualTo(ObErrors.DELETE_SERVER_INVALID_ARGUMENT);
        // The message alone is not enough: the same wording under a different code gives null.
        assertThat(new ObErrorTranslator(error("alter system stop server 'x'", 4000, "paxos")).translate()).isNull();
        ObExecuteDiagnoser.ObExecuteDiagnosis diagnosis =
                new ObExecuteDiagnoser().diagnose(new RuntimeException(error("select 1", 1045, "denied"))).get();
        assertThat(diagnosis.getErrorCode()).isEqualTo(ErrorCodes.OB_OPERATION_FAILED);
        assertThat(new ObExecuteDiagnoser().diagnose(new RuntimeException("x"))).isEmpty();
    }
}
