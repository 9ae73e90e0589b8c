/*
 * Checks, with multi-cluster mode switched on by a test property, that published tenant events
 * show up in the records McObTenantOperationManager reads by cluster name and tenant name. One
 * cluster gets a primary and a standby, then detect, create-standby and service-name events are
 * published and the standby's record is checked. Two delete events for the standby follow, first
 * with the flag false and then with it true. Every assertion reads right after publishEvent
 * returns, so the records must be written by then.
 */
package com.veldevel.ocp.obops.internal.tenant.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.event.CreateStandbyTenantEvent;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obops.tenant.event.DetectTenantEvent;
import com.veldevel.ocp.obops.tenant.event.UpdateServiceNameEvent;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.TestPropertySource;

/** Multi-cluster mode on: the tenant events are mirrored into the mc tenant records. */
@TestPropertySource(properties = "ocp.multi-cluster.enabled=true")
class McTenantListenerJobTest extends JobTestSupport {

    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private McObTenantOperationManager mcTenants;

    /** J27: detect, create-standby and service-name events write the records; a delete settles the links. */
    @Test
    void mirrorsTenantEventsIntoMcRecords() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity primary = newTenant(cluster, uniqueName("p"), TenantMode.MYSQL);
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);

        // The primary's record must exist after this event, because it is read and changed below
        // and a missing record comes back as null.
        publisher.publishEvent(new DetectTenantEvent(primary));
        publisher.publishEvent(new CreateStandbyTenantEvent(standby, cluster.getName(), primary.getName()));
        publisher.publishEvent(new UpdateServiceNameEvent(standby, "svc_s", ServiceNameStatus.VALID));
        // NETWORK is set by hand on the primary so the final assertion can see the second delete
        // clear it.
        McObTenant primaryRecord = mcTenants.getMcObTenant(cluster.getName(), primary.getName());
        primaryRecord.setLogTransportMode(LogTransportMode.NETWORK);
        mcTenants.saveMcObTenant(primaryRecord);

        McObTenant standbyRecord = mcTenants.getMcObTenant(cluster.getName(), standby.getName());
        // The create-standby event named the primary by cluster and tenant name, but the record
        // holds the primary's id.
        assertThat(standbyRecord.getPrimaryTenantId()).isEqualTo(primary.getId());
        assertThat(standbyRecord.getServiceName()).isEqualTo("svc_s");

        publisher.publishEvent(new DeleteTenantEvent(standby, false));
        // With the flag false the standby's record stays.
        assertThat(mcTenants.getMcObTenant(cluster.getName(), standby.getName())).isNotNull();

        publisher.publishEvent(new DeleteTenantEvent(standby, true));
        assertThat(mcTenants.getMcObTenant(cluster.getName(), standby.getName())).isNull();
        // The second delete also resets the primary's mode, set by hand above, to null.
        assertThat(mcTenants.getMcObTenant(cluster.getName(), primary.getName()).getLogTransportMode()).isNull();
    }
}
