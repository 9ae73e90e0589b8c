package com.veldevel.ocp.obops.internal.arbitration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ArbitrationServiceJobTest extends JobTestSupport {

    @Autowired
    private ArbitrationService arbitrationService;
    @Autowired
    private ArbitrationDaoManager arbitrationDaoManager;
    @Autowired
    private HostServiceManager hostServiceManager;

    /** J1: the service is installed and started on a free host and recorded RUNNING. */
    @Test
    void createsArbitrationService() {
        HostEntity host = newHost(newIdc().getId());
        CreateArbitrationServiceParam param = CreateArbitrationServiceParam.builder().hostId(host.getId())
                .rpmName(obPackage(OB_VERSION)).svrPort(2912).installPath("/home/admin/arb").runUser(RUN_USER)
                .monitorPort(ArbitrationVersionUtils.isMonitorPortSupported(OB_VERSION) ? 2913 : null).build();

        awaitSuccess(arbitrationService.createArbitrationService(param));

        List<ArbitrationServiceEntity> services = arbitrationDaoManager.listByHostId(host.getId());
        assertThat(services).hasSize(1);
        ArbitrationServiceEntity service = services.get(0);
        assertThat(service.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(service.getSvrIp()).isEqualTo(host.getInnerIpAddress());
        assertThat(service.getVersion()).startsWith(OB_VERSION);
        assertThat(hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, host.getId())).isTrue();
        List<ProcessInfo> observers = processes(host.getId(), "observer");
        assertThat(observers).hasSize(1);
        assertThat(observers.get(0).getPorts()).contains(2912);
        assertThat(observers.get(0).getCwd()).isEqualTo("/home/admin/arb");
        assertThat(observers.get(0).getStartCommand()).contains("-m arbitration");
    }
}
