/*
 * Integration tests of the JVM service lifecycle on a test cluster. The enable test first stores
 * the Java dependency package and a deps_compat.yml that names it, and creates the Java home in a
 * directory tree for each server. It then runs enable, modify and disable as tasks, waiting on
 * each with awaitSuccess before checking the saved config, the cluster parameters, the installed
 * package and the observers. The other test walks through the refusals: a wrong version, no
 * config, an unchanged config and missing root credentials.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaEntity;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.JvmEnvService;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class JvmEnvJobTest extends JobTestSupport {

    /**
     * Version for the enable path and for the compat file; an OB_VERSION cluster is refused with
     * OB_CLUSTER_VERSION_NOT_VALID.
     */
    private static final String V = "4.3.5.1";
    private static final String JAVA_HOME = "/usr/lib/jvm/java-17";
    /**
     * Object name of the dependency package; the compat file points its java.jar entry at this
     * name.
     */
    private static final String JAR = "ob-java-connector-1.0.0-1.el7.x86_64.rpm";
    private static final List<JvmEnvServiceType> PLUGIN = List.of(JvmEnvServiceType.MYSQL_PLUGIN);

    @Autowired
    private JvmEnvService jvmEnvService;
    @Autowired
    private ObJvmEnvConfigRepository configRepository;
    @Autowired
    private ObDepCompatServiceImpl obDepCompatService;
    @Autowired
    private ObjectMetaRepository objectMetaRepository;
    @Autowired
    private SoftwarePackageMetaRepository packageMetaRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private PropertyManager propertyManager;

    /** J14 enable, J15 modify and J16 disable the JVM services, each with a rolling restart of the zones
     * (the first freezing the servers). */
    @Test
    void enablesModifiesAndDisablesJvmServices() throws IOException {
        ObClusterEntity cluster = newCluster(V, 3, 1);
        Long id = cluster.getId();
        storeJavaDependency();
        // Creates JAVA_HOME under tmpdir/ocp-agent-stub/<server ip>/fs for every server of the
        // cluster, before the enable call that is given this path.
        for (ObServerEntity s : cluster.getServers()) {
            Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", s.getIp(), "fs",
                    JAVA_HOME));
        }

        // Awaits the enable task: rolling restart, this Java home, 2 GiB of memory and the MySQL
        // plugin service.
        awaitSuccess(jvmEnvService.startJvmDepsService(id, new JvmEnvConfigParam(RestartMode.ROLLING, true, JAVA_HOME,
                2, PLUGIN)));
        assertThat(configRepository.findByClusterId(id)).hasValueSatisfying(c -> {
            assertThat(c.getJavaHomePath()).isEqualTo(JAVA_HOME);
            assertThat(c.getMaxJvmMemoryGib()).isEqualTo(2);
        });
        // Enabling sets ob_enable_java_env to "True" on the cluster.
        assertThat(parameter(id, "ob_enable_java_env")).containsOnly("True");
        for (ObServerEntity s : cluster.getServers()) {
            // Every host has the connector package installed and its observer running again after
            // the rolling restart.
            assertThat(hostOperationService.getPackageInfo(s.getHostId(), "ob-java-connector")).isNotEmpty();
            assertThat(observerRunning(s)).isTrue();
        }

        // A null Java home and 4 GiB are passed; the stored memory becomes 4 and reaches the JVM
        // options as -Xmx4g.
        awaitSuccess(jvmEnvService.modifyJvmDepsService(id, new JvmEnvConfigParam(RestartMode.ROLLING, false, null,
                4, PLUGIN)));
        assertThat(configRepository.findByClusterId(id).orElseThrow().getMaxJvmMemoryGib()).isEqualTo(4);
        assertThat(parameter(id, "ob_java_opts")).containsOnly("-Xmx4g");

        // Disabling is given no Java home, memory or services; it deletes the stored config and
        // sets ob_enable_java_env to "False".
        awaitSuccess(jvmEnvService.disableJvmDepsService(id, new JvmEnvConfigParam(RestartMode.ROLLING, false, null,
                null, null)));
        assertThat(configRepository.findByClusterId(id)).isEmpty();
        assertThat(parameter(id, "ob_enable_java_env")).containsOnly("False");
        // Reloads the cluster so that every server is checked running after the last rolling
        // restart.
        assertThat(clusterDaoManager.nullSafeGetCluster(id).getServers()).allSatisfy(s -> assertThat(observerRunning(s)).isTrue());
    }

    @Test
    void refusesJvmServiceChangesOnBadInput() {
        JvmEnvConfigParam enable = new JvmEnvConfigParam(RestartMode.ROLLING, false, JAVA_HOME, 2, PLUGIN);
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        // The OB_VERSION cluster is refused with OB_CLUSTER_VERSION_NOT_VALID.
        assertCode(() -> jvmEnvService.startJvmDepsService(cluster.getId(), enable),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
        // Modify needs a stored config, and none exists yet.
        assertCode(() -> jvmEnvService.modifyJvmDepsService(cluster.getId(), enable),
                ErrorCodes.OB_CLUSTER_JVM_ENV_CONFIG_NOT_FOUND);
        // Stores a config identical to the enable parameter, so the next modify finds nothing to
        // change.
        configRepository.save(ObJvmEnvConfigEntity.builder().clusterId(cluster.getId()).javaHomePath(JAVA_HOME)
                .maxJvmMemoryGib(2).jvmEnvServices(PLUGIN).build());
        assertCode(() -> jvmEnvService.modifyJvmDepsService(cluster.getId(), enable),
                ErrorCodes.OB_CLUSTER_JVM_ENV_NO_CHANGES_DETECTED);
        // Deleting the sys root credentials of this cluster makes disable fail with
        // IAM_CREDENTIAL_REQUIRED.
        credentialService.listCredentials(SearchCredentialParam.ob(cluster.getName(), "sys", "root"))
                .forEach(c -> credentialService.deleteCredential(c.getId()));
        assertCode(() -> jvmEnvService.disableJvmDepsService(cluster.getId(), enable), ErrorCodes.IAM_CREDENTIAL_REQUIRED);
    }

    /**
     * Returns one value for each parameter entry the operator lists under the name.
     */
    private List<String> parameter(Long clusterId, String name) {
        return obOperatorFactory.createParameterOperator(clusterId).getClusterParameter(name).stream()
                .map(p -> p.getValue()).toList();
    }

    /** The Java dependency package in the store, named by the deps_compat.yml of the cluster's package. */
    private void storeJavaDependency() {
        // Skips the package rows when a valid package with this object name exists, so reruns
        // against the same metadb add no duplicates; the compat file below is written every time.
        if (packageMetaRepository.findByObjectMeta_NameAndValidTrue(JAR).isEmpty()) {
            ObjectMetaEntity object = new ObjectMetaEntity();
            // The object goes in the system package bucket; the package is of LOCAL bucket type,
            // with architecture and OS taken from the support class constants.
            object.setBucketName(propertyManager.getSysPackageBucket());
            object.setName(JAR);
            SoftwarePackageMetaEntity meta = new SoftwarePackageMetaEntity();
            meta.setName("ob-java-connector");
            meta.setBucketType(BucketType.LOCAL.getValue());
            meta.setVersion("1.0.0");
            meta.setBuildNumber("1");
            meta.setArchitecture(ARCH);
            meta.setOperatingSystem(OS);
            meta.setValid(true);
            // The object meta is saved first so that the package row references the stored object.
            meta.setObjectMeta(objectMetaRepository.save(object));
            packageMetaRepository.save(meta);
        }
        // Minimal YAML with a version line and a java section whose jar key names JAR, saved under
        // the package name plus .deps_compat.yml.
        obDepCompatService.saveObDepCompatFile(obPackage(V) + ".deps_compat.yml",
                "version: " + V + "\njava:\n  jar: " + JAR + "\n");
    }
}
