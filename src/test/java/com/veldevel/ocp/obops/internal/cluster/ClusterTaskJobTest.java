/*
 * Runs cluster task nodes on a live test cluster by building small templates with TemplateBuilder,
 * submitting them as manual tasks and waiting for success. The nodes of each template run in the
 * order given by addNode and andThen, and they share one Context that carries the cluster id and
 * step inputs such as a certificate group or a new credential. After each run the tests read
 * metadata back through the DAO managers and live state through cluster and parameter operators or
 * host paths. Each test creates its own cluster.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.model.ob.CertificateFiles;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.request.UploadObSSLCertificateRequest;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obops.internal.cluster.task.ChangeOBObjectStorageAttributeTask;
import com.veldevel.ocp.obops.internal.cluster.task.DisableObClusterSSlAuthTask;
import com.veldevel.ocp.obops.internal.cluster.task.EnableObClusterSSLAuthTask;
import com.veldevel.ocp.obops.internal.cluster.task.RemoveObServerSSLFileTask;
import com.veldevel.ocp.obops.internal.cluster.task.RotateOBObjectStorageCredentialTask;
import com.veldevel.ocp.obops.internal.cluster.task.SaveOBObjectStorageBindingTask;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateMovedOutStatusTask;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateObClusterSSLGroupTask;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateObClusterStatusTask;
import com.veldevel.ocp.obops.internal.cluster.task.WaitOBCredentialChangedTask;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZoneStorage;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The cluster steps whose jobs are missing, run in the templates those jobs would submit. */
class ClusterTaskJobTest extends JobTestSupport {

    /**
     * Creates the certificate group whose id the SSL bind stores on the cluster.
     */
    @Autowired
    private CertificateGroupRepository certificateGroupRepository;
    /**
     * Creates the old and new object storage credentials for the rotation test.
     */
    @Autowired
    private CredentialService credentialService;

    /** SSL bind (group, authentication on) and unbind (authentication off, files removed, group 0). */
    @Test
    void bindsAndUnbindsSsl() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObServerEntity server = cluster.getServers().get(0);
        CertificateGroupEntity group = new CertificateGroupEntity();
        group.setName(uniqueName("ssl"));
        Long groupId = certificateGroupRepository.save(group).getId();
        // A real group id under CERTIFICATE_GROUP_ID means bind.
        Context bind = clusterContext(cluster).put(ContextKey.CERTIFICATE_GROUP_ID, groupId);

        // The group is stored first, and SSL client authentication is switched on after it.
        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Bind ssl")
                .addNode(new UpdateObClusterSSLGroupTask()).andThen(new EnableObClusterSSLAuthTask()).build(), bind));
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getCertificateGroup().getId()).isEqualTo(groupId);
        // containsOnly requires every row returned for the parameter to hold True, not just one.
        assertThat(parameter(cluster, "ssl_client_authentication")).containsOnly("True");
        assertThat(parameter(cluster, "rpc_client_authentication_method")).containsOnly("SSL_NO_ENCRYPT");

        // Puts certificate files under the server's wallet directory through the agent so the
        // unbind has files to remove; the check below proves they exist.
        remoteExecutorFactory.createAgentExecutor(server.getHostId()).uploadObSSLCertificate(UploadObSSLCertificateRequest
                .builder().obPath(ObPath.builder().runPath(OB_HOME).build()).obClusterName(cluster.getName())
                .runUser(RUN_USER).certificateFiles(new CertificateFiles("ca", "cert", "key")).build());
        assertThat(hostOperationService.getRealPath(server.getHostId(), OB_HOME + "/wallet")).isNotEmpty();
        // Group id 0 asks for unbind, and SERVER_IDS names, as strings, the servers whose SSL
        // files are removed.
        Context unbind = clusterContext(cluster).put(ContextKey.CERTIFICATE_GROUP_ID, 0L)
                .putList(ContextKey.SERVER_IDS, List.of(server.getId().toString()));

        // Authentication is turned off before the files are removed, and the group is cleared
        // last; the file removal node is given the SERVER_IDS key.
        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Unbind ssl")
                .addNode(new DisableObClusterSSlAuthTask()).andThen(new RemoveObServerSSLFileTask(), ContextKey.SERVER_IDS)
                .andThen(new UpdateObClusterSSLGroupTask()).build(), unbind));
        // Group id 0 is stored as no group at all.
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getCertificateGroup()).isNull();
        assertThat(parameter(cluster, "ssl_client_authentication")).containsOnly("False");
        assertThat(parameter(cluster, "rpc_client_authentication_method")).containsOnly("NONE");
        // The wallet directory uploaded above is gone after the unbind.
        assertThat(hostOperationService.getRealPath(server.getHostId(), OB_HOME + "/wallet")).isEmpty();
    }

    /** Shared-storage credential rotation: the destination gets the new keys, then new attributes; both kept. */
    @Test
    void rotatesSharedStorageCredential() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        // The two credentials differ in access key id and region; the region shows up in the
        // storage extension after rotation.
        Long oldKey = objectStorageCredential("AK1", "r1");
        Long newKey = objectStorageCredential("AK2", "r2");
        String path = "oss://bucket/" + cluster.getName();
        ClusterAttributes attributes = ClusterAttributes.from(cluster.getAttributesJson());
        // The cluster records the storage path and the old credential, and the destination is
        // added on the cluster with the old key and region r1, the state the rotation starts from.
        attributes.setObjectStorageRef(ObjectStorageRef.builder().path(path).build());
        clusterDaoManager.updateAttributesJson(cluster.getId(), attributes.toJson());
        clusterDaoManager.updateCredentialId(cluster.getId(), oldKey);
        obOperatorFactory.createClusterOperator(cluster.getId()).addSharedStorageDest("zone1", path,
                "access_id=AK1&access_key=SK", "r1");

        // Rotation applies the new credential, waits for the change, then saves the binding; the
        // new key id goes in as a string under rotate_credential_id.
        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Rotate credential")
                .addNode(new RotateOBObjectStorageCredentialTask()).andThen(new WaitOBCredentialChangedTask())
                .andThen(new SaveOBObjectStorageBindingTask()).build(),
                clusterContext(cluster).put("rotate_credential_id", newKey.toString())));
        // The destination now carries the new region, and the cluster points at the new
        // credential.
        assertThat(storage(cluster).getExtension()).isEqualTo("region=r2");
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getCredentialId()).isEqualTo(newKey);

        // The attribute change reuses the same wait and save steps, taking
        // rotate_performance_params as its input.
        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Change storage attributes")
                .addNode(new ChangeOBObjectStorageAttributeTask()).andThen(new WaitOBCredentialChangedTask())
                .andThen(new SaveOBObjectStorageBindingTask()).build(),
                clusterContext(cluster).put("rotate_performance_params", "max_iops=1000")));
        // The extension becomes the performance parameters alone, so region=r2 no longer appears
        // in it.
        assertThat(storage(cluster).getExtension()).isEqualTo("max_iops=1000");
        assertThat(storage(cluster).getState()).isEqualTo("CHANGED");
        ObClusterEntity saved = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        // The saved reference keeps the path and adds the parameters, while the credential from
        // the rotation stays.
        assertThat(ClusterAttributes.from(saved.getAttributesJson()).getObjectStorageRef())
                .isEqualTo(ObjectStorageRef.builder().path(path).performanceParams("max_iops=1000").build());
        assertThat(saved.getCredentialId()).isEqualTo(newKey);
    }

    /** Move-out: the cluster and, on a version with service names, its tenants become MOVED_OUT. */
    @Test
    void movesClusterOut() {
        ObClusterEntity cluster = newCluster("4.3.5.1", 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Move out")
                .addNode(new UpdateMovedOutStatusTask()).build(), clusterContext(cluster)));

        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.MOVED_OUT);
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.MOVED_OUT);
    }

    /** The cluster status step (cluster id from CLUSTER_IDS): no server left running gives STOPPED, tenants UNAVAILABLE. */
    @Test
    void marksAStoppedClusterAndItsTenants() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObServerEntity server = cluster.getServers().get(0);
        // The process is killed and the server row is marked PROCESS_STOPPED, so both the metadata
        // and the live state show no running server.
        killObserver(server);
        clusterDaoManager.updateServer(server.getId(), ObServerStatus.PROCESS_STOPPED);

        // The context carries only CLUSTER_IDS and no CLUSTER_ID; this step takes the cluster from
        // that list.
        awaitSuccess(taskInstanceManager.submitManualTask(new TemplateBuilder().name("Update cluster status")
                .addNode(new UpdateObClusterStatusTask()).build(),
                new Context().putList(ContextKey.CLUSTER_IDS, List.of(cluster.getId().toString()))));

        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.STOPPED);
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.UNAVAILABLE);
    }

    /**
     * Puts the cluster id as a string under CLUSTER_ID, the base context of most templates here.
     */
    private static Context clusterContext(ObClusterEntity cluster) {
        return new Context().put(ContextKey.CLUSTER_ID, cluster.getId().toString());
    }

    /**
     * Reads the live values of a cluster parameter, one entry for each row the parameter operator
     * returns.
     */
    private List<String> parameter(ObClusterEntity cluster, String name) {
        return obOperatorFactory.createParameterOperator(cluster.getId()).getClusterParameter(name).stream()
                .map(p -> p.getValue()).toList();
    }

    /**
     * First zone storage of the cluster, the one added in the rotation test.
     */
    private ObZoneStorage storage(ObClusterEntity cluster) {
        return obOperatorFactory.createClusterOperator(cluster.getId()).listZoneStorages().get(0);
    }

    /**
     * Creates an object storage credential with a unique name and the fixed secret SK, and returns
     * its id.
     */
    private Long objectStorageCredential(String accessKeyId, String region) {
        return credentialService.createOrReplaceCredential(CreateCredentialParam.builder()
                .targetType(AccessTargetType.OBJECT_STORAGE).name(uniqueName("oss"))
                .objectStorageSecret(new ObjectStorageSecret(accessKeyId, "SK", region)).build()).getId();
    }
}
