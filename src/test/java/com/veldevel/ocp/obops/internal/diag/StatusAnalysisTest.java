/*
 * Unit tests for ObStatusAnalyzeService, built on a mocked transition store and i18n service. A
 * tenant transition event is saved as a StatusTransitionEntity whose diagnosis comes from the root
 * message of the failed connection. analyzeStatus later reads the latest transition into the
 * current status and renders its reason key and arguments. Statuses that are not analysed return
 * empty without any lookup.
 */
package com.veldevel.ocp.obops.internal.diag;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.diag.model.TenantConnectDiagnosis.PossibleReason;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;

import java.sql.SQLException;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class StatusAnalysisTest {

    private final StatusTransitionService transitions = mock(StatusTransitionService.class);
    private final I18nService i18n = mock(I18nService.class);
    private final ObStatusAnalyzeService service = new ObStatusAnalyzeService(transitions, i18n);

    @Test
    void connectFailuresAreDiagnosedFromTheRootMessage() {
        // Both texts start with "Access denied"; the rest of the message decides between
        // AUTH_FAILED and NO_PRIVILEGE, and unrecognised text gives null.
        assertThat(ObConnectDiagnoser.findPossibleReason("Access denied for user 'a'")).isEqualTo(PossibleReason.AUTH_FAILED);
        assertThat(ObConnectDiagnoser.findPossibleReason("Access denied; need SUPER")).isEqualTo(PossibleReason.NO_PRIVILEGE);
        assertThat(ObConnectDiagnoser.findPossibleReason("Connection refused")).isEqualTo(PossibleReason.NO_SERVER);
        assertThat(ObConnectDiagnoser.findPossibleReason("connect timed out")).isEqualTo(PossibleReason.NO_NETWORK);
        assertThat(ObConnectDiagnoser.findPossibleReason("other")).isNull();

        ConnectProperties properties = ConnectProperties.builder().address("1.1.1.1").port(2881).tenantName("t1")
                .username("root").build();
        // The SQL error sits under both the wrapper and the connector exception, so the diagnosis
        // must read down the cause chain.
        Exception failure = new IllegalStateException(new ConnectorInitFailedException(properties,
                new SQLException("Access denied for user 'root'")));
        service.handleTenantStatusTransition(TenantStatusTransitionEvent.builder().tenantId(5L)
                .fromStatus(TenantStatus.NORMAL).toStatus(TenantStatus.UNAVAILABLE).exception(failure).build());

        ArgumentCaptor<StatusTransitionEntity> saved = ArgumentCaptor.forClass(StatusTransitionEntity.class);
        // The verify requires exactly one save for the event, and the captor keeps the saved
        // entity for the checks below.
        verify(transitions).save(saved.capture());
        assertThat(saved.getValue().getObjectType()).isEqualTo(OpsObjectType.OB_TENANT);
        assertThat(saved.getValue().getToStatus()).isEqualTo("UNAVAILABLE");
        assertThat(saved.getValue().getDiagnosisType()).isEqualTo("OB_CONNECT_FAILED");
        assertThat(saved.getValue().getReasonKey())
                .isEqualTo("ocp.ops.status-analysis.exception.ob-connect-failed.auth-failed.reason");
        // The arguments are stored as quoted strings: the tenant name, and the address joined with
        // the port, both taken from the connect properties.
        assertThat(saved.getValue().getReasonArgs()).contains("\"t1\"", "\"1.1.1.1:2881\"");
    }

    @Test
    void onlyTargetStatusesAreAnalysed() {
        Zone zone = new Zone();
        zone.setStatus(ObZoneStatus.OPERATING);
        assertThat(service.analyzeStatus(zone)).isEmpty();
        assertThat(service.analyzeStatus(Tenant.builder().id(5L).status(TenantStatus.NORMAL).build())).isEmpty();
        // Neither status is analysed, so the transition store is never queried.
        verifyNoInteractions(transitions);

        StatusTransitionEntity last = new StatusTransitionEntity();
        last.setDiagnosisType("OB_CONNECT_FAILED");
        last.setReasonKey("reason");
        last.setReasonArgs("[\"t1\"]");
        when(transitions.findLatestTransition(OpsObjectType.OB_TENANT, 5L, "UNAVAILABLE")).thenReturn(Optional.of(last));
        // The stub echoes the key and its arguments, so the result shows exactly what the service
        // passed to i18n.
        when(i18n.i18n(anyString(), any())).thenAnswer(a -> a.getArgument(0) + ":" + a.getArgument(1));
        // The stored JSON array is decoded and its element is handed to i18n, which gives
        // reason:t1.
        assertThat(service.analyzeStatus(Tenant.builder().id(5L).status(TenantStatus.UNAVAILABLE).build()))
                .hasValueSatisfying(a -> assertThat(a.getReason()).isEqualTo("reason:t1"));
    }
}
