/*
 * Integration tests of the read side of the arbitration service: fetching one service with its
 * linked cluster's tenants, paged lists filtered by host, name, status and tag, tagging and
 * untagging, the parameter catalogue, and a streamed status analysis. Each test builds its own
 * service and rows through the helpers of ArbitrationJobTestSupport. Parameter names and tag keys
 * come from uniqueName so that the name filters match only the rows made in that test.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationParameterInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.arbitration.param.ArbitrationStatusAnalyzeParam;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckAllArbitrationServiceJob;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.codec.ServerSentEvent;

/**
 * Gets arbitrationService, the fixtures newService, linkedCluster, degrade and kill, and the
 * constants OB_VERSION, ARB_HOME and BUILD_NUMBER from ArbitrationJobTestSupport.
 */
class ArbitrationServiceQueryJobTest extends ArbitrationJobTestSupport {

    /**
     * Reads tag mappings directly, without going through the service under test, to show that a
     * failed tag call left no binding behind.
     */
    @Autowired
    private TagService tagService;
    /**
     * Saves catalogue rows directly so that listArbitrationParameterInfos has known entries to
     * filter.
     */
    @Autowired
    private ArbitrationParameterRepository parameterRepository;

    /** J2 get (the linked cluster's tenants with their degraded log streams) and list by host, keyword, status. */
    @Test
    void getsAndListsServices() {
        // linkedCluster is called with 2, and the assertions below expect exactly two tenants on
        // the cluster, one ENABLED and one DISABLED.
        ArbitrationServiceEntity service = newService(OB_VERSION);
        ObClusterEntity cluster = linkedCluster(service, 2);
        // After degrade, the per-tenant check below expects degraded log streams on the ENABLED
        // tenant and none on the DISABLED one.
        degrade(cluster);

        ArbitrationServiceInfo info = arbitrationService.getArbitrationService(service.getId());

        // A new service is expected to be RUNNING and to report ARB_HOME from the support class as
        // its install path.
        assertThat(info.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(info.getSvrIp()).isEqualTo(service.getSvrIp());
        assertThat(info.getInstallPath()).isEqualTo(ARB_HOME);
        assertThat(info.getClusters()).singleElement().satisfies(c -> {
            assertThat(c.getId()).isEqualTo(cluster.getId());
            assertThat(c.getTenants()).extracting(RelatedCluster.RelatedTenant::getArbitrationStatus)
                    .containsExactlyInAnyOrder(TenantArbitrationStatus.ENABLED, TenantArbitrationStatus.DISABLED);
            // Ties each tenant's degraded list to its arbitration status: the list is empty
            // exactly when the tenant is DISABLED. A non-empty list on a DISABLED tenant fails,
            // and so does an empty list on an ENABLED one.
            c.getTenants().forEach(t -> assertThat(t.getDegradedLsIdList().isEmpty())
                    .isEqualTo(t.getArbitrationStatus() == TenantArbitrationStatus.DISABLED));
        });
        // Filters by host id and service name with no status or tag filter, and must return only
        // this service on the first page of ten.
        assertThat(arbitrationService.listArbitrationServices(service.getHost().getId(), service.getServiceName(),
                null, null, PageRequest.of(0, 10))).extracting(ArbitrationServiceInfo::getId)
                .containsExactly(service.getId());
        // The same name with a STOPPED filter returns nothing because the service is RUNNING,
        // which shows the status filter narrows the result and is not ignored.
        assertThat(arbitrationService.listArbitrationServices(null, service.getServiceName(),
                List.of(ArbitrationServiceStatus.STOPPED), null, PageRequest.of(0, 10))).isEmpty();
    }

    /** J9 tag and untag, the list by tag; an unknown service fails and keeps no binding. */
    @Test
    void tagsService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        TagEntity tag = newTag(uniqueName("k"), "v");
        Long tagId = tag.getId();

        // tagResource returns the updated service, so its tags are checked on the returned info
        // without a separate read.
        ArbitrationServiceInfo tagged = arbitrationService.tagResource(service.getId(),
                List.of(new ResourceTagRequest(tagId, TagResourceAction.TAG)));

        assertThat(tagged.getTags()).extracting(Tag::getKey).containsExactly(tag.getKey());
        // Listing by tag id alone, with host, name and status null, must find this service only.
        assertThat(arbitrationService.listArbitrationServices(null, null, null, List.of(tagId), PageRequest.of(0, 10)))
                .extracting(ArbitrationServiceInfo::getId).containsExactly(service.getId());
        // UNTAG with the same tag id removes the binding and leaves an empty tag list.
        assertThat(arbitrationService.tagResource(service.getId(),
                List.of(new ResourceTagRequest(tagId, TagResourceAction.UNTAG))).getTags()).isEmpty();
        // Id -1 names no service, so tagging it fails with COMMON_NOT_FOUND.
        assertCode(() -> arbitrationService.tagResource(-1L, List.of(new ResourceTagRequest(tagId,
                TagResourceAction.TAG))), ErrorCodes.COMMON_NOT_FOUND);
        // Reads the mappings through TagService to confirm that the failed call wrote no binding
        // for id -1.
        assertThat(tagService.findTagMappingByResourceIdAndType(List.of(-1L), TagResourceType.ARBITRATION)).isEmpty();
    }

    /** J8 the parameter catalogue by name and by version, with resolved descriptions. */
    @Test
    void listsParameterCatalogue() {
        // A unique prefix, so the name filter matches only the two rows saved here.
        String prefix = uniqueName("arb_p");
        parameter(prefix + "_old", "4.2.0.0");
        parameter(prefix + "_new", "4.3.0.0");

        // With a null version, both rows match the name filter.
        assertThat(arbitrationService.listArbitrationParameterInfos(prefix, null))
                .extracting(ArbitrationParameterInfo::getName).containsExactlyInAnyOrder(prefix + "_old", prefix + "_new");
        assertThat(arbitrationService.listArbitrationParameterInfos(prefix, "4.2.0.0-" + BUILD_NUMBER))
                .singleElement().satisfies(p -> {
                    assertThat(p.getName()).isEqualTo(prefix + "_old");
                    // The description is resolved from the i18n key that parameter() stores, not
                    // stored as text. That key is the status-analysis start action, which is why
                    // this text is expected.
                    assertThat(p.getDescription()).isEqualTo("Start the arbitration service.");
                });
    }

    /** J12 status analysis of a service whose process is gone, with the user's question. */
    @Test
    void analyzesServiceStatus() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        // After kill, the check job runs once so that the stored status is updated before the
        // analysis; the first expected line reports it as UNAVAILABLE.
        kill(service);
        new CheckAllArbitrationServiceJob().run();

        // The analysis is a reactive stream of server-sent events. The test maps each event to its
        // data and blocks until the stream completes, so it gets every line.
        List<String> lines = arbitrationService.analyzeArbitrationServiceStatus(service.getId(),
                new ArbitrationStatusAnalyzeParam("why is it down?")).map(ServerSentEvent::data).collectList().block();

        // contains requires all three lines to be present, in any order and among other lines.
        assertThat(lines).contains("Arbitration service " + service.getServiceName() + " is UNAVAILABLE.",
                "Likely cause: The arbitration service process does not exist on the host.",
                "Suggested action: Start the arbitration service.");
        // The user's question must be echoed in at least one line.
        assertThat(lines).anyMatch(l -> l.contains("why is it down?"));
    }

    /**
     * Saves an INT parameter row with the given name and version. Its description key is borrowed
     * from the status-analysis messages so that it resolves to known text.
     */
    private void parameter(String name, String version) {
        ArbitrationParameterEntity parameter = new ArbitrationParameterEntity();
        parameter.setName(name);
        parameter.setVersion(version);
        parameter.setType(ObParameterType.INT);
        parameter.setDescriptionI18nKey("ocp.ops.status-analysis.observation.arbitration-service.process-not-exist.action");
        parameterRepository.save(parameter);
    }
}
