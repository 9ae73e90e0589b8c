/*
 * Checks the backup storage checkers and the check helper, with Mockito mocks injected into the
 * three real components under test. The object checker gets an agent executor for the host and
 * sends one test request per configured path. The file checker asks the host operation service for
 * read access on each non-empty path. The helper runs a per-host check on the cluster's servers,
 * skips offline hosts and returns the inner IPs of the hosts that fail. It also decides whether a
 * backup is complete by comparing the log streams' earliest begin time with the tenant's maximum
 * recoverable time.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.obops.internal.tenant.component.ObjectBackupStorageChecker.ObjectStoragePath;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Backup storage checks: which paths each host must reach, how object storage requests are built,
 * which hosts are asked, and when a backup counts as complete.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class BackupStorageCheckRulesTest {

    @Mock
    private RemoteExecutorFactory remoteExecutorFactory;
    @Mock
    private PropertyManager propertyManager;
    @Mock
    private HostOperationService hostOperationService;
    @Mock
    private HostServiceManager hostServiceManager;
    @Mock
    private SystemObOperatorFactory obOperatorFactory;
    @Mock
    private TenantBackupHelper tenantBackupHelper;
    @InjectMocks
    private ObjectBackupStorageChecker objectChecker;
    @InjectMocks
    private LocalFileBackupStorageChecker fileChecker;
    @InjectMocks
    private BackupStorageCheckHelper helper;

    /**
     * Id 7 is the key the agent executor and host lookups are stubbed on. No status is set, and
     * the helper test shows such a host is still asked.
     */
    private final HostEntity host = HostEntity.builder().id(7L).innerIpAddress("10.0.0.7").build();

    @Test
    void objectStorageUriSplitsIntoBucketAndKey() {
        // The scheme is dropped, the first segment becomes the bucket and the rest becomes the
        // key, so the trailing slash of "backup/t1/" is removed.
        ObjectStoragePath path = ObjectStoragePath.fromUri("oss://bkt/backup/t1/");
        assertThat(path.getBucketName()).isEqualTo("bkt");
        assertThat(path.getKey()).isEqualTo("backup/t1");
        // A bare bucket with no scheme and no path gives an empty key, not an error.
        assertThat(ObjectStoragePath.fromUri("bkt").getKey()).isEmpty();
        // A path that starts with a slash has no bucket segment and is rejected.
        assertThatThrownBy(() -> ObjectStoragePath.fromUri("/abs/dir")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void objectCheckerAsksTheAgentForEveryPathWithTheBucketDomain() {
        AgentExecutor agent = mock(AgentExecutor.class);
        when(remoteExecutorFactory.createAgentExecutor(7L)).thenReturn(agent);
        List<String> domains = new ArrayList<>();
        List<String> objects = new ArrayList<>();
        // Each request's domain and "bucket|object" are recorded, so the order and values of every
        // request can be checked. Success is returned so the checker goes on to every path.
        when(agent.testBackupStorage(any())).thenAnswer(inv -> {
            TestBackupStorageRequest request = inv.getArgument(0);
            domains.add(request.getAccessDomainName());
            objects.add(request.getBucketName() + "|" + request.getObjectName());
            return TestBackupStorageResult.builder().successful(true).build();
        });
        // This endpoint carries a scheme and a port; the second case below uses a bare host.
        BackupConfig cos = objectConfig(BackupStorageType.BACKUP_STORAGE_COS, "https://cos.example.com:8443");
        cos.setDataBackupUrl("cos://bkt/data");
        // The query string after the key is not part of the object name: "log?appid=1" is sent as
        // object "log".
        cos.setLogBackupUrl("cos://bkt/log?appid=1");

        assertThat(objectChecker.checkVisitable(host, "admin", cos)).isTrue();
        // The storage URL is checked first, then data, then log. Each object name is the key of
        // that URL, and all three share the bucket.
        assertThat(objects).containsExactly("bkt|root", "bkt|data", "bkt|log");
        // the port of the endpoint is kept
        assertThat(domains).containsOnly("https://bkt.cos.example.com:8443");

        // Cleared so that only the second call's domains are asserted.
        domains.clear();
        BackupConfig s3 = objectConfig(BackupStorageType.BACKUP_STORAGE_S3, "s3.example.com");
        // A config taken from a backup strategy, with the HTTPS property on, is sent as the plain
        // endpoint prefixed with https and no bucket in front. This is unlike the first case,
        // where the bucket is prepended to the host.
        s3.setFromBackupStrategy(true);
        when(propertyManager.isInvokeSdkHttps()).thenReturn(true);
        assertThat(objectChecker.checkVisitable(host, "admin", s3)).isTrue();
        assertThat(domains).containsExactly("https://s3.example.com");
    }

    @Test
    void objectCheckerFailsOnTheFirstUnreachablePathOrAnyError() {
        AgentExecutor agent = mock(AgentExecutor.class);
        when(remoteExecutorFactory.createAgentExecutor(7L)).thenReturn(agent);
        // Every request reports failure, so the first path already fails.
        when(agent.testBackupStorage(any())).thenReturn(TestBackupStorageResult.builder().successful(false).build());
        BackupConfig oss = objectConfig(BackupStorageType.BACKUP_STORAGE_OSS, "oss.example.com");
        oss.setDataBackupUrl("oss://bkt/data");

        assertThat(objectChecker.checkVisitable(host, "admin", oss)).isFalse();
        // Exactly one request proves the checker stops at the storage URL and never tries the data
        // URL.
        verify(agent, times(1)).testBackupStorage(any());
        // With no secret model the check still returns false rather than throwing.
        oss.setOssSecretModel(null);
        assertThat(objectChecker.checkVisitable(host, "admin", oss)).isFalse();
    }

    @Test
    void fileCheckerNeedsReadAccessOnEveryConfiguredPath() {
        // Every permission query passes unless a more specific stub below overrides it.
        when(hostOperationService.checkDirectoryPermission(anyLong(), any(), any(), any()))
                .thenReturn(HostDirectoryPermissionCheckResult.HAS_PERMISSION);
        // The empty data URL is skipped, so only two paths are queried.
        BackupConfig config = BackupConfig.builder().storageUrl("file:///nfs/root").dataBackupUrl("")
                .logBackupUrl("file:///nfs/log").build();
        assertThat(fileChecker.checkVisitable(host, "admin", config)).isTrue();
        ArgumentCaptor<String> paths = ArgumentCaptor.forClass(String.class);
        verify(hostOperationService, times(2)).checkDirectoryPermission(eq(7L), paths.capture(), eq("admin"),
                eq(HostDirectoryPermission.ACCESS_READ));
        // Paths are passed on unchanged, file scheme included, in storage-then-log order.
        assertThat(paths.getAllValues()).containsExactly("file:///nfs/root", "file:///nfs/log");

        // This later, narrower stub wins for the log path only. One path without read access makes
        // the whole check false.
        when(hostOperationService.checkDirectoryPermission(anyLong(), eq("file:///nfs/log"), any(), any()))
                .thenReturn(HostDirectoryPermissionCheckResult.NO_PERMISSION);
        assertThat(fileChecker.checkVisitable(host, "admin", config)).isFalse();
    }

    @Test
    void helperAsksOnlineHostsAndReportsTheFailedOnes() {
        // Offline hosts are left out of the check entirely.
        HostEntity offline = HostEntity.builder().id(8L).innerIpAddress("10.0.0.8").status(HostStatus.OFFLINE).build();
        HostEntity other = HostEntity.builder().id(9L).innerIpAddress("10.0.0.9").build();
        when(hostServiceManager.nullSafeGet(7L)).thenReturn(host);
        when(hostServiceManager.nullSafeGet(8L)).thenReturn(offline);
        when(hostServiceManager.nullSafeGet(9L)).thenReturn(other);
        ObClusterEntity cluster = ObClusterEntity.builder().servers(List.of(
                ObServerEntity.builder().hostId(7L).runUser("admin").build(),
                ObServerEntity.builder().hostId(8L).runUser("admin").build(),
                ObServerEntity.builder().hostId(9L).runUser("other").build())).build();
        List<Long> asked = new ArrayList<>();

        // The lambda stands in for a per-host checker. The list is locked on each add so entries
        // stay whole if hosts are checked on several threads, and the order assertion below
        // ignores order.
        List<String> failed = helper.checkStorageVisitable(cluster, new BackupConfig(), (h, runUser, config) -> {
            synchronized (asked) {
                asked.add(h.getId());
            }
            // Only runUser "admin" passes, so host 9, whose server runs as "other", fails.
            return "admin".equals(runUser);
        });

        assertThat(asked).containsExactlyInAnyOrder(7L, 9L);
        // Failures come back as inner IP addresses, here host 9's.
        assertThat(failed).containsExactly("10.0.0.9");
    }

    @Test
    void backupIsCompleteOnlyWhenTheLogIsKeptSinceBeforeTheRecoverableTime() {
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setId(1L);
        tenant.setName("t1");
        tenant.setObTenantId(1001L);
        OffsetDateTime recoverable = OffsetDateTime.of(2024, 1, 1, 0, 0, 10, 0, ZoneOffset.UTC);
        TenantOperator tenantOperator = mock(TenantOperator.class);
        when(obOperatorFactory.createTenantOperator(any())).thenReturn(tenantOperator);
        when(tenantBackupHelper.getTenantMaxRecoverableTime(eq(1L), any(), any())).thenReturn(Optional.of(recoverable));
        // The operator reports begin times in epoch nanoseconds, so the recoverable time is
        // converted with a factor of 1_000_000_000 per second.
        long recoverableNanos = recoverable.toEpochSecond() * 1_000_000_000L;

        // A begin time one second before the recoverable time means the log covers it, so the
        // backup is complete.
        when(tenantOperator.getLsMaxBeginLsnTime(1001L)).thenReturn(recoverableNanos - 1_000_000_000L);
        assertThat(helper.checkBackupCompletable(tenant, new BackupConfig(), 3L)).isTrue();
        // An equal begin time is not enough: the log must start strictly before the recoverable
        // time.
        when(tenantOperator.getLsMaxBeginLsnTime(1001L)).thenReturn(recoverableNanos);
        assertThat(helper.checkBackupCompletable(tenant, new BackupConfig(), 3L)).isFalse();
        // Without any recoverable time the backup is never complete.
        when(tenantBackupHelper.getTenantMaxRecoverableTime(eq(1L), any(), any())).thenReturn(Optional.empty());
        assertThat(helper.checkBackupCompletable(tenant, new BackupConfig(), 3L)).isFalse();
    }

    /**
     * Builds a config whose storage URL uses the lowercased type value as its scheme, with bucket
     * "bkt" and key "root", and a secret model carrying the given endpoint.
     */
    private static BackupConfig objectConfig(BackupStorageType type, String endpoint) {
        return BackupConfig.builder().backupStorageType(type).storageUrl(type.getValue().toLowerCase() + "://bkt/root")
                .ossSecretModel(ObjectStorageSecretModel.builder().accessKeyId("ak").accessKeySecret("sk")
                        .endpoint(endpoint).build())
                .build();
    }
}
