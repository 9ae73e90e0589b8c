package com.veldevel.ocp.obops.internal.arbitration.helper;

import static com.veldevel.ocp.JobTestSupport.assertCode;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The monitor port of an arbitration service: required from the version that supports it, forbidden
 * before, never clashing with the ports of the other services on the host or with the service port.
 */
class ArbitrationMonitorPortUtilsTest {

    private static final String NEW_RPM = "oceanbase-4.3.5.0-100000012025.el7.x86_64.rpm";
    private static final String OLD_RPM = "oceanbase-4.2.1.0-100000012023.el7.x86_64.rpm";

    /**
     * Builds an entity with only id, service port and monitor port set.
     */
    private static ArbitrationServiceEntity service(Long id, Integer svrPort, Integer monitorPort) {
        ArbitrationServiceEntity entity = new ArbitrationServiceEntity();
        entity.setId(id);
        entity.setSvrPort(svrPort);
        entity.setMonitorPort(monitorPort);
        return entity;
    }

    /**
     * Builds a create request on service port 2882 with the given rpm, monitor port and startup
     * parameters.
     */
    private static CreateArbitrationServiceParam create(String rpm, Integer monitorPort, Map<String, String> params) {
        return CreateArbitrationServiceParam.builder().rpmName(rpm).svrPort(2882).monitorPort(monitorPort)
                .startupParameters(ObStartupParameters.fromMap(params)).build();
    }

    @Test
    void createTakesThePortFromTheStartupParameterAndChecksItByVersion() {
        // With no explicit port, the metrics-port startup parameter supplies 2884 and is removed
        // from the parameters, leaving only "a".
        CreateArbitrationServiceParam param =
                create(NEW_RPM, null, Map.of("prometheus_metrics_port", "2884", "a", "1"));
        ArbitrationMonitorPortUtils.validateCreate(param, List.of());
        assertThat(param.getMonitorPort()).isEqualTo(2884);
        assertThat(param.getStartupParameters().toMap()).containsOnlyKeys("a");
        // an explicit port wins over the startup parameter, which is dropped
        param = create(NEW_RPM, 2890, Map.of("prometheus_metrics_port", "2884"));
        ArbitrationMonitorPortUtils.validateCreate(param, List.of());
        assertThat(param.getMonitorPort()).isEqualTo(2890);
        assertThat(param.getStartupParameters().toMap()).isEmpty();

        // A non-numeric parameter value is rejected as invalid; it is not ignored.
        assertCode(() -> ArbitrationMonitorPortUtils.validateCreate(
                create(NEW_RPM, null, Map.of("prometheus_metrics_port", "abc")), List.of()),
                ErrorCodes.ARBITRATION_MONITOR_PORT_INVALID);
        // A version that supports the monitor port is refused when neither source gives one.
        assertCode(() -> ArbitrationMonitorPortUtils.validateCreate(create(NEW_RPM, null, Map.of()), List.of()),
                ErrorCodes.ARBITRATION_MONITOR_PORT_REQUIRED);
        // An older version with an explicit port is refused; without a port it passes.
        assertCode(() -> ArbitrationMonitorPortUtils.validateCreate(create(OLD_RPM, 2884, Map.of()), List.of()),
                ErrorCodes.ARBITRATION_MONITOR_PORT_NOT_SUPPORTED);
        ArbitrationMonitorPortUtils.validateCreate(create(OLD_RPM, null, Map.of()), List.of());
    }

    @Test
    void portsMustNotClashOnTheHost() {
        // The host holds service 1 on 3882 with monitor port 3884, and service 2 on 4882 with no
        // monitor port.
        List<ArbitrationServiceEntity> others = List.of(service(1L, 3882, 3884), service(2L, 4882, null));
        // The arguments are the own id (null for a new service), the service port and the monitor
        // port; 2882 and 2884 clash with nothing.
        ArbitrationMonitorPortUtils.checkPortsNotOccupied(null, 2882, 2884, others);
        // A monitor port equal to the new service's own service port also counts as occupied.
        assertCode(() -> ArbitrationMonitorPortUtils.checkPortsNotOccupied(null, 2882, 2882, others),
                ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED);
        // 3882 is service 1's service port, so any port held by another service counts, not only
        // its monitor port.
        assertCode(() -> ArbitrationMonitorPortUtils.checkPortsNotOccupied(null, 2882, 3882, others),
                ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED);
        // 3884 is service 1's monitor port, and using it as the service port is reported as a
        // service-port clash.
        assertCode(() -> ArbitrationMonitorPortUtils.checkPortsNotOccupied(null, 3884, 2884, others),
                ErrorCodes.ARBITRATION_SVR_PORT_ALREADY_BE_OCCUPIED);
        // the service's own ports don't count
        ArbitrationMonitorPortUtils.checkPortsNotOccupied(1L, 3882, 3884, others);
    }

    @Test
    void upgradeSetsAPortOnlyWhereNoneIsStored() {
        ArbitrationServiceEntity self = service(1L, 2882, null);
        List<ArbitrationServiceEntity> host = List.of(self, service(2L, 3882, 3884));
        // The arguments are the service, the target version, the requested port and all services
        // on the host, itself included.
        ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(self, "4.3.5.0", 2884, host);
        assertCode(() -> ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(self, "4.3.5.0", null, host),
                ErrorCodes.ARBITRATION_MONITOR_PORT_REQUIRED);
        // 3884 is already held by service 2.
        assertCode(() -> ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(self, "4.3.5.0", 3884, host),
                ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED);
        assertCode(() -> ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(self, "4.2.2.0", 2884, host),
                ErrorCodes.ARBITRATION_MONITOR_PORT_NOT_SUPPORTED);
        ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(self, "4.2.2.0", null, host);
        // Once a port is stored, the upgrade needs none and refuses a new one.
        ArbitrationServiceEntity configured = service(1L, 2882, 2884);
        ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(configured, "4.3.5.0", null, host);
        assertCode(() -> ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(configured, "4.3.5.0", 2890, host),
                ErrorCodes.ARBITRATION_UPGRADE_MONITOR_PORT_ALREADY_CONFIGURED);
    }
}
