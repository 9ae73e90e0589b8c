/*
 * Builds the url strings the ob cluster takes for backup and restore from a BackupConfig, and
 * turns reported destinations back into a config. The public methods choose which urls to use,
 * tenantPath appends the per-tenant directory, and destination adds the scheme plus query
 * parameters for secrets and advanced options. typeOf and scheme map between url prefixes and
 * storage types.
 */
package com.veldevel.ocp.obops.util;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.BackupAdvancedConfigModel;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obsdk.accessor.database.model.BackupStorageInfo;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import com.veldevel.ocp.common.lang.Pair;

/**
 * Backup destinations as the ob cluster takes them: "file:///dir" or
 * "oss://bucket/dir?host=..&access_id=..&access_key=.." (COS adds appid, S3 s3_region). Backups of
 * a tenant under a storage root go to {@code <root>/<cluster>/<obClusterId>/<tenant>_<obTenantId>/data}
 * and {@code .../clog}.
 */
public final class BackupUtils {

    private static final String DATA_DIR = "data";
    private static final String LOG_DIR = "clog";

    private BackupUtils() {}

    /** (data destination, log destination) of the configured urls; the log falls back to the storage url. */
    public static Pair<String, String> formatBackupStorage(BackupConfig config) {
        return formatBackupStorage(config, false);
    }

    /** As above; withAdvancedConfig also appends the advanced options (e.g. delete_mode) to the parameters. */
    public static Pair<String, String> formatBackupStorage(BackupConfig config, boolean withAdvancedConfig) {
        String log = StringUtils.isNotEmpty(config.getLogBackupUrl()) ? config.getLogBackupUrl() : config.getStorageUrl();
        return Pair.of(destination(config, config.getDataBackupUrl(), withAdvancedConfig),
                destination(config, log, withAdvancedConfig));
    }

    /** Restore sources given by the user: the config's own urls. */
    public static Pair<String, String> formatRestoreBackupStorage(BackupConfig config) {
        // Same as formatBackupStorage(config), so advanced options are never appended for restore.
        return formatBackupStorage(config, false);
    }

    /** Restore sources of the primary tenant's backups under the config's storage root. */
    public static Pair<String, String> formatRestoreBackupStorage(BackupConfig config, ObTenantEntity primaryTenant) {
        // Only the storage root is used; the config's data and log urls are ignored.
        String root = BackupConfig.sanitize(config.getStorageUrl());
        return Pair.of(destination(config, tenantPath(root, primaryTenant, DATA_DIR), false),
                destination(config, tenantPath(root, primaryTenant, LOG_DIR), false));
    }

    /** The log backup directory of the tenant under the given url (kept as is if already there). */
    public static String formatLogBackupUrl(String url, ObTenantEntity tenant) {
        return tenantPath(url, tenant, LOG_DIR);
    }

    /** The url without parameters and without the scheme of its storage type. */
    public static String getBareUrl(String url, BackupStorageType storageType) {
        String bare = BackupConfig.sanitize(url);
        if (bare == null) {
            return null;
        }
        String scheme = scheme(storageType);
        return bare.startsWith(scheme) ? (storageType == BackupStorageType.BACKUP_STORAGE_FILE
                ? bare.substring(scheme.length()) : StringUtils.removeStart(bare.substring(scheme.length()), "/")) : bare;
    }

    /** A (non custom) config of a destination the cluster reports; its url is the storage url. */
    public static BackupConfig buildBackupConfig(BackupStorageInfo info) {
        BackupStorageType type = typeOf(info.getPath());
        // File storage gets no secret; for the others a leading "host=" is removed from the
        // reported endpoint.
        ObjectStorageSecretModel secret = type == BackupStorageType.BACKUP_STORAGE_FILE ? null
                : ObjectStorageSecretModel.builder().endpoint(StringUtils.removeStart(info.getEndpoint(), "host="))
                        .accessKeyId(info.getAccessId()).accessKeySecret(info.getAccessKey()).build();
        return BackupConfig.builder().useCustomStorage(false).fromBackupStrategy(false)
                .storageUrl(getBareUrl(info.getPath(), type)).backupStorageType(type).ossSecretModel(secret).build();
    }

    private static String tenantPath(String url, ObTenantEntity tenant, String dir) {
        if (url == null) {
            return null;
        }
        // E.g. cluster "c1", cluster id 7, tenant "t1", tenant id 1002 and dir clog give
        // "c1/7/t1_1002/clog"; the entity's cluster must be loaded.
        String suffix = String.format("%s/%s/%s_%s/%s", tenant.getObCluster().getName(),
                tenant.getObCluster().getObClusterId(), tenant.getName(), tenant.getObTenantId(), dir);
        String base = StringUtils.removeEnd(BackupConfig.sanitize(url), "/");
        // A sanitized base already ending with the suffix is kept, so applying this twice does not
        // nest it.
        return base.endsWith("/" + suffix) ? base : base + "/" + suffix;
    }

    private static String destination(BackupConfig config, String url, boolean withAdvancedConfig) {
        String path = BackupConfig.sanitize(url);
        // An empty sanitized url is returned as is, without scheme or parameters.
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // The config's type wins; the url prefix is used only when the type is unset.
        BackupStorageType type = config.getBackupStorageType() != null ? config.getBackupStorageType() : typeOf(path);
        String scheme = scheme(type);
        if (!path.contains("://")) {
            path = scheme + (type == BackupStorageType.BACKUP_STORAGE_FILE ? path : StringUtils.removeStart(path, "/"));
        }
        List<String> params = new ArrayList<>();
        ObjectStorageSecretModel secret = config.getOssSecretModel();
        // Secrets are added only for object storage with a secret model, in the order host,
        // access_id, access_key, then appid for COS or s3_region for S3 when set.
        if (type != BackupStorageType.BACKUP_STORAGE_FILE && secret != null) {
            params.add("host=" + secret.getEndpoint());
            params.add("access_id=" + secret.getAccessKeyId());
            params.add("access_key=" + secret.getAccessKeySecret());
            if (type == BackupStorageType.BACKUP_STORAGE_COS && StringUtils.isNotEmpty(secret.getAppId())) {
                params.add("appid=" + secret.getAppId());
            }
            if (type == BackupStorageType.BACKUP_STORAGE_S3 && StringUtils.isNotEmpty(secret.getRegion())) {
                params.add("s3_region=" + secret.getRegion());
            }
        }
        if (withAdvancedConfig && config.getAdvancedConfigList() != null) {
            for (BackupAdvancedConfigModel option : config.getAdvancedConfigList()) {
                // Options with null or empty values are skipped; several values are joined with
                // commas.
                if (option.getValues() != null && !option.getValues().isEmpty()) {
                    params.add(option.getName() + "=" + String.join(",", option.getValues()));
                }
            }
        }
        // Parameters follow a single "?" and are joined by "&"; with none, the bare path is
        // returned.
        return params.isEmpty() ? path : path + "?" + String.join("&", params);
    }

    private static BackupStorageType typeOf(String url) {
        // Matching ignores case and a null url becomes empty, so null or any unknown prefix counts
        // as file storage.
        String u = StringUtils.defaultString(url).toLowerCase();
        if (u.startsWith("oss://")) {
            return BackupStorageType.BACKUP_STORAGE_OSS;
        } else if (u.startsWith("cos://")) {
            return BackupStorageType.BACKUP_STORAGE_COS;
        } else if (u.startsWith("s3://")) {
            return BackupStorageType.BACKUP_STORAGE_S3;
        }
        return BackupStorageType.BACKUP_STORAGE_FILE;
    }

    private static String scheme(BackupStorageType type) {
        // A null type falls back to file, as does the default branch for every type not listed.
        if (type == null) {
            return "file://";
        }
        return switch (type) {
            case BACKUP_STORAGE_OSS -> "oss://";
            case BACKUP_STORAGE_COS -> "cos://";
            case BACKUP_STORAGE_S3 -> "s3://";
            default -> "file://";
        };
    }
}
