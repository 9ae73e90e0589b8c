/*
 * Typed settings all go through one lookup, get, which asks the metadb first and then the
 * Environment with a per-key default; getBoolean, getInt and getList parse the string it returns.
 * No value is held in this class, so each getter goes through PropertyService again and a stored
 * change is seen on the next call. A value found in the metadb, even an empty one, hides both the
 * Environment and the default.
 */
package com.veldevel.ocp.core.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Typed access to the settings. A value stored in the metadb (PropertyService) wins over the
 * Spring Environment (application.properties, system properties, environment); the defaults
 * below apply when neither has the key.
 */
@Component
public class PropertyManager {

    @Autowired
    private Environment environment;

    @Autowired
    private PropertyService propertyService;

    public String getOcpAddress() {
        return get("ocp.site.url", "http://127.0.0.1:8080");
    }

    public String getOcpAuth() {
        return get("ocp.auth.type", "LOCAL");
    }

    public boolean isObCloud() {
        return getBoolean("ocp.ob-cloud.enabled", false);
    }

    public String getMetaClusterName() {
        // An unset meta cluster name reads as "" rather than null, the same value
        // PropertyService.updateMetaClusterName stores for a cleared name.
        return get(PropertyService.META_CLUSTER_NAME, "");
    }

    public String getDefaultOperationOsUser() {
        return get("ocp.operation.default-os-user", "admin");
    }

    public boolean isArmLseSupported() {
        return getBoolean("ocp.operation.ob.host.arm-lse-supported", true);
    }

    public boolean isSingleIdcForZoneEnabled() {
        return getBoolean("ocp.operation.ob.zone.single-idc-enabled", true);
    }

    public String getCGroupMinObVersion() {
        return get("ocp.operation.ob.cgroup.min-ob-version", "4.2.0.0");
    }

    public boolean getAllowStandbyTenantCrossVersion() {
        return getBoolean("ocp.operation.ob.standby.allow-cross-version", false);
    }

    public String getObUpgradeDependenciesConfYamlFullPathName() {
        return get("ocp.operation.ob.upgrade.dependencies-conf-path", "");
    }

    public String getSysPackageBucket() {
        return get("ocp.file.sys-package-bucket", "ocp-sys-package");
    }

    public List<String> getExcludedModuleEvents() {
        // The blank default yields an empty list through the isBlank check in getList.
        return getList("ocp.operation.ob.system-event.excluded-modules", "");
    }

    public List<String> getIncludeServerEvents() {
        // The default parses to [start_observer, stop_observer].
        return getList("ocp.operation.ob.system-event.included-server-events", "start_observer,stop_observer");
    }

    /** Stored encrypted; callers decrypt it. */
    public String getObProxyReadonlyDefaultPassword() {
        return get("ocp.operation.ob.proxyro.default-password", "");
    }

    /** Stored encrypted; callers decrypt it. */
    public String getCertificateEncryptSecretKey() {
        return get("ocp.operation.certificate.encrypt-secret-key", "");
    }

    public boolean isInvokeSdkHttps() {
        return getBoolean("ocp.operation.object-storage.sdk-https", true);
    }

    public boolean isAllowArbitrationDowngrade() {
        return getBoolean("ocp.operation.ob.arbitration.allow-downgrade", false);
    }

    public Integer getArbitrationMaxCpuUsedPercentage() {
        return getInt("ocp.operation.ob.arbitration.max-cpu-used-percentage", 80);
    }

    public Integer getArbitrationMaxMemoryUsedPercentage() {
        return getInt("ocp.operation.ob.arbitration.max-memory-used-percentage", 80);
    }

    /**
     * Free disk (MiB) an arbitration service must keep: index 0 for tenants with two full
     * replicas, index 1 for any other count.
     */
    public List<Long> getArbitrationMinRemainDiskSize() {
        // Each comma-separated part is trimmed and parsed with Long.valueOf, so the default gives
        // [2048, 1024] and a part that is not a number throws NumberFormatException.
        return getList("ocp.operation.ob.arbitration.min-remain-disk-size-mb", "2048,1024").stream()
                .map(Long::valueOf).collect(Collectors.toList());
    }

    public Long getStandbyTenantDelayThreshold() {
        // Parsed with Long.valueOf on the string from get, so a non-numeric value throws
        // NumberFormatException; the default is 60 seconds.
        return Long.valueOf(get("ocp.operation.ob.standby.delay-threshold-seconds", "60"));
    }

    public Integer getWriteStandbyLogTimeoutSeconds() {
        return getInt("ocp.operation.ob.standby.write-log-timeout-seconds", 30);
    }

    public Integer getWriteStandbyLogHealthCheckIntervalSeconds() {
        return getInt("ocp.operation.ob.standby.write-log-health-check-interval-seconds", 5);
    }

    public Integer getRestoreStandbyTenantAdvanceSeconds() {
        return getInt("ocp.operation.ob.standby.restore-advance-seconds", 60);
    }

    public List<String> getSupportedEncryptionAlgorithms() {
        return getList("ocp.operation.ob.tde.supported-encryption-algorithms", "aes-256,aes-128,aes-192,sm4-cbc");
    }

    public String getOracleKeystoreName() {
        return get("ocp.operation.ob.tde.oracle-keystore-name", "ocp_keystore");
    }

    /** Stored encrypted; callers decrypt it. */
    public String getOracleKeystorePassword() {
        return get("ocp.operation.ob.tde.oracle-keystore-password", "");
    }

    /** Stored encrypted; callers decrypt it. */
    public String getTdeEncryptSecretKey() {
        return get("ocp.operation.ob.tde.encrypt-secret-key", "");
    }

    public int getTdeMasterKeyWaitTimeoutSeconds() {
        return getInt("ocp.operation.ob.tde.master-key-wait-timeout-seconds", 60);
    }

    private String get(String key, String defaultValue) {
        String value = propertyService.getProperty(key);
        // Precedence is metadb value if non-null, else the Environment value, else defaultValue;
        // an empty string stored in the metadb counts as non-null and is returned as is.
        return value != null ? value : environment.getProperty(key, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.parseBoolean ignores case and gives false for anything other than "true", so a
        // value such as "yes" reads as false even where the default is true.
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)).trim());
    }

    private int getInt(String key, int defaultValue) {
        // Trimming lets " 30 " parse to 30; a non-numeric or empty value throws
        // NumberFormatException instead of falling back, because the default applies only when no
        // source has the key.
        return Integer.parseInt(get(key, String.valueOf(defaultValue)).trim());
    }

    private List<String> getList(String key, String defaultValue) {
        String value = get(key, defaultValue);
        // A blank value returns an immutable empty list rather than a list holding one empty
        // string.
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // Splitting "a, ,b" gives "a", " ", "b"; trimming and dropping empty parts leaves [a, b].
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
}
