/*
 * Manages each cluster's SQL audit collection settings. It keeps a config row per cluster and
 * checks the chosen external store before saving; that store is an SLS logstore or an OpenSearch
 * index. It then pushes matching agent parameters to the cluster by submitting a manual task.
 * Create, update, switch and delete all end in submitUpdateSqlAuditParametersTask, which gets a
 * JSON list of name/value pairs; except for the switch, that list comes from
 * getSqlAuditAgentConfigItems. The row stores tenant lists as comma-joined internal tenant ids and
 * the storage target as one "key=value" string, and reads split these back apart. Reading a config
 * also asks the store for the time of its newest record.
 */
package com.veldevel.ocp.obops.internal.sqlaudit;

import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.GetLogsRequest;
import com.aliyun.openservices.log.response.GetLogsResponse;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.sqlaudit.SqlAuditManagerService;
import com.veldevel.ocp.obops.sqlaudit.model.ExternalStorageConfig;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditTenantInfo;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.integration.OpenSearchClientFactory;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.business.cluster.ModifyObClusterConfigParametersTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only fields are the injected collaborators and the compiled index pattern
 * used by validateIndex. Methods marked Transactional keep the config row change and the task
 * submission in one transaction, so a runtime exception from submission rolls the row change back.
 */
@Service
@Slf4j
public class SqlAuditManagerServiceImpl implements SqlAuditManagerService {

    /**
     * Elasticsearch index name regex, cannot start with '_', '-', '+'
     * meanwhile, cannot end with '-', '+'
     */
    private final Pattern esIndexRegex = Pattern.compile("^[a-z0-9][a-z0-9_\\-.+]*[a-z0-9_]$");

    /**
     * Lookups by cluster id return an Optional, so every method here treats a cluster as having
     * either no config row or exactly one.
     */
    @Autowired
    private ObClusterSqlAuditConfigRepository sqlAuditConfigRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Resolves externalStorageId into the stored secret: endpoint, project and keys for SLS, or
     * URL, username and password for ES.
     */
    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Used to turn the internal tenant ids kept in the config row into tenant names and OB tenant
     * ids.
     */
    @Autowired
    private TenantService tenantService;

    /**
     * Builds a fresh SLS client per call; each caller in this class shuts it down in a finally
     * block so no client outlives one request.
     */
    public static Client newSLSClient(String endpoint, String accessKey, String accessSecret) {
        return new Client(endpoint, accessKey, accessSecret);
    }

    @Transactional
    @Override
    public TaskInstance createClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam sqlAuditManagerParam) {
        log.info("create cluster SQL Audit config，clusterId: {}", clusterId);
        // validate
        switch (sqlAuditManagerParam.getExternalStorageType()) {
            // Validation runs before anything is saved, so a missing logstore raises an error and
            // no row is written or task submitted.
            case SLS:
                validateLogStore(sqlAuditManagerParam.getExternalStorageId(), sqlAuditManagerParam.getExternalStorageConfig().getLogstore());
                break;
            case ES:
                // validateIndex can also create the index when it is absent, so this step may
                // change the ES cluster even if the save later fails.
                validateIndex(sqlAuditManagerParam.getExternalStorageId(), sqlAuditManagerParam.getExternalStorageConfig().getIndex());
                break;
            // Other storage types skip validation; convertToEntity then stores an empty storage
            // config for them.
            default:
                break;
        }
        // convertToEntity copies clusterId from the param, and the next line overwrites it with
        // the path argument, so the method argument decides which cluster is configured.
        ObClusterSqlAuditConfigEntity entity = convertToEntity(sqlAuditManagerParam);
        entity.setClusterId(clusterId);
        sqlAuditConfigRepository.save(entity);
        // isReset is false, so the real status, tenant lists and storage credentials are sent to
        // the agent.
        List<ConfigItem> configItems = getSqlAuditAgentConfigItems(entity, false);
        List<UpdateConfigParameterParam> params = configItems.stream().map(configItem ->
                UpdateConfigParameterParam.builder().name(configItem.getKey()).value(configItem.getValue()).build()).toList();
        // Returns the submitted task instance; the parameter change is applied by the task, not by
        // this call.
        return submitUpdateSqlAuditParametersTask(clusterId, JsonUtils.toJsonString(params));
    }

    @Override
    public SqlAuditConfigInfo getClusterSqlAuditConfig(Long clusterId) {
        // Without a row this returns an empty SqlAuditConfigInfo rather than null and makes no
        // store queries.
        Optional<ObClusterSqlAuditConfigEntity> entity = sqlAuditConfigRepository.findByClusterId(clusterId);
        if (entity.isPresent()) {
            SqlAuditConfigInfo sqlAuditConfigInfo = convertToConfigInfo(entity.get());
            // The credential is looked up only to copy its display name into the result.
            Credential credential = credentialService.getCredential(entity.get().getExternalStorageId());
            sqlAuditConfigInfo.setExternalStorageName(credential.getName());
            // Stays 0 for storage types other than SLS and ES, and in that case the timestamp
            // below is the epoch start.
            Long latestTime = 0L;

            switch (sqlAuditConfigInfo.getExternalStorageType()) {
                case SLS:
                    // An SLS query failure is rethrown as a RuntimeException, while the ES branch
                    // logs any failure and yields 0.
                    latestTime = getSlsLatestDataTime(sqlAuditConfigInfo.getExternalStorageId(), sqlAuditConfigInfo.getExternalStorageConfig().getLogstore());
                    break;
                case ES:
                    latestTime = getEsLatestDataTime(sqlAuditConfigInfo.getExternalStorageId(), sqlAuditConfigInfo.getExternalStorageConfig().getIndex());
                    break;
                default:
                    break;
            }
            // Both helpers return epoch seconds, which is why fromEpochSecond is used here.
            sqlAuditConfigInfo.setLastTimestamp(DateTimeConverters.localConverter().fromEpochSecond(latestTime));
            return sqlAuditConfigInfo;
        } else {
            return new SqlAuditConfigInfo();
        }
    }

    @Transactional
    @Override
    public TaskInstance modifyClusterSqlAuditSwitch(boolean enabled, Long clusterId) {
        // With no row for the cluster nothing is saved, yet the status parameter is still
        // submitted to the agent.
        Optional<ObClusterSqlAuditConfigEntity> entity = sqlAuditConfigRepository.findByClusterId(clusterId);
        if (entity.isPresent()) {
            entity.get().setEnabled(enabled);
            sqlAuditConfigRepository.saveAndFlush(entity.get());
        }
        List<UpdateConfigParameterParam> params = new ArrayList<>();

        // Only the agent's audit status changes; tenant lists and storage parameters on the agent
        // are left as they were.
        String status = enabled ? PipelineStatus.ACTIVE.getStatus() : PipelineStatus.INACTIVE.getStatus();
        params.add(UpdateConfigParameterParam.builder().name("monagent.ob.sql.audit.input.audit.status").value(status).build());
        String paramsStr = JsonUtils.toJsonString(params);
        return submitUpdateSqlAuditParametersTask(clusterId, paramsStr);
    }

    @Transactional
    @Override
    public TaskInstance updateClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam sqlAuditManagerParam) {
        log.info("update cluster sql audit config，clusterId: {}", clusterId);
        // validate
        switch (sqlAuditManagerParam.getExternalStorageType()) {
            case SLS:
                validateLogStore(sqlAuditManagerParam.getExternalStorageId(), sqlAuditManagerParam.getExternalStorageConfig().getLogstore());
                break;
            case ES:
                validateIndex(sqlAuditManagerParam.getExternalStorageId(), sqlAuditManagerParam.getExternalStorageConfig().getIndex());
                break;
            default:
                break;
        }

        // The new values were already validated above, so a failed lookup here still throws only
        // after the store checks have run.
        Optional<ObClusterSqlAuditConfigEntity> existingEntity = sqlAuditConfigRepository.findByClusterId(clusterId);
        if (existingEntity.isPresent()) {
            ObClusterSqlAuditConfigEntity entity = existingEntity.get();
            // A full replacement: fields the param does not set, such as the tenant list of the
            // mode not chosen, become null in the saved row.
            ObClusterSqlAuditConfigEntity newEntity = convertToEntity(sqlAuditManagerParam);
            // Reusing the existing id makes saveAndFlush update the current row instead of
            // inserting a second one for the cluster.
            newEntity.setId(entity.getId());
            newEntity.setClusterId(clusterId);
            ObClusterSqlAuditConfigEntity savedEntity = sqlAuditConfigRepository.saveAndFlush(newEntity);
            log.info("update cluster sql audit config success，clusterId: {}", savedEntity.getClusterId());
            // Items are built from the saved entity, so the agent receives exactly what was
            // persisted.
            List<ConfigItem> configItems = getSqlAuditAgentConfigItems(savedEntity, false);
            List<UpdateConfigParameterParam> params = configItems.stream().map(configItem ->
                    UpdateConfigParameterParam.builder().name(configItem.getKey()).value(configItem.getValue()).build()).toList();
            return submitUpdateSqlAuditParametersTask(clusterId, JsonUtils.toJsonString(params));
        } else {
            log.error("update cluster sql audit config failed，clusterId: {}", clusterId);
            // No task is submitted and the transaction rolls back when the cluster has no config
            // to update.
            throw new RuntimeException("can not found sql audit config");
        }
    }

    @Transactional
    @Override
    public TaskInstance deleteClusterSqlAuditConfig(Long clusterId) {
        log.info("delete cluster sql audit config，clusterId: {}", clusterId);
        Optional<ObClusterSqlAuditConfigEntity> existingEntity = sqlAuditConfigRepository.findByClusterId(clusterId);
        if (existingEntity.isPresent()) {
            // Reset items are built before the row is deleted because getSqlAuditAgentConfigItems
            // reads the entity and its credential.
            List<ConfigItem> configItems = getSqlAuditAgentConfigItems(existingEntity.get(), true);
            List<UpdateConfigParameterParam> params = configItems.stream().map(configItem
                    -> UpdateConfigParameterParam.builder().name(configItem.getKey()).value(configItem.getValue()).build()).toList();
            // Removes the cluster's config row; the reset task is submitted afterwards in the same
            // transaction.
            sqlAuditConfigRepository.deleteByServiceTypeAndServiceId(clusterId);
            return submitUpdateSqlAuditParametersTask(clusterId, JsonUtils.toJsonString(params));
        } else {
            log.error("delete cluster sql audit config failed, can not found clusterId: {} sql audit config", clusterId);
            throw new RuntimeException("can not found sql audit config");
        }
    }

    /**
     * Lists every cluster whose audit config points at the given storage credential id, and
     * returns an empty list when none do.
     */
    @Override
    public List<SqlAuditClusterInfo> getUsingClusterList(Long id) {
        List<SqlAuditClusterInfo> clusterList = new ArrayList<>();
        List<ObClusterSqlAuditConfigEntity> entities = sqlAuditConfigRepository.findByExternalStorageId(id);
        for (ObClusterSqlAuditConfigEntity entity : entities) {
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(entity.getClusterId());
            clusterList.add(SqlAuditClusterInfo.builder().clusterId(cluster.getId()).obClusterId(cluster.getObClusterId()).clusterName(cluster.getName()).build());
        }
        return clusterList;
    }

    /**
     * Always emits three common items: status, collect tenant list and exclude tenant list. It
     * then adds six SLS items or five ES items, and for unknown types adds nothing more. With
     * isReset, every value is blanked and status is forced to inactive, but the credential is
     * still fetched. The storage value is the text after the first "=": "logstore=a=b" gives
     * "a=b", while "logstore=" or an empty string gives "" because split returns fewer than two
     * parts.
     */
    public List<ConfigItem> getSqlAuditAgentConfigItems(ObClusterSqlAuditConfigEntity entity, boolean isReset) {
        String status = entity.getEnabled()?  PipelineStatus.ACTIVE.getStatus(): PipelineStatus.INACTIVE.getStatus();
        List<ConfigItem> ret = new ArrayList<>();
        ret.add(ConfigItem.builder().key("monagent.ob.sql.audit.input.audit.status").value(isReset? PipelineStatus.INACTIVE.getStatus(): status).build());
        // Internal tenant ids are translated to OB tenant ids here, since the agent parameters
        // carry OB tenant ids.
        ret.add(ConfigItem.builder().key("monagent.sql.audit.collect.tenant.id.list").value(isReset? "": convertTenantIdStrToObTenantIdStr(entity.getCollectTenantList())).build());
        ret.add(ConfigItem.builder().key("monagent.sql.audit.exclude.tenant.id.list").value(isReset? "": convertTenantIdStrToObTenantIdStr(entity.getExcludeTenantList())).build());
        Credential credential = credentialService.getCredential(entity.getExternalStorageId());
        String[] kvPair = StringUtils.split(entity.getExternalStorageConfig(), "=", 2);
        String configValue = kvPair.length == 2 ? kvPair[1] : "";
        switch (entity.getExternalStorageType()) {
            case SLS:
                // SLS endpoint, project and keys from the credential are copied into agent
                // parameters, so changing the credential needs another update to reach the agent.
                SlsSecret slsSecret = credential.getSlsSecret();
                ret.add(ConfigItem.builder().key("monagent.audit.output.type").value(isReset? "": "sls").build());
                ret.add(ConfigItem.builder().key("monagent.metricstore.write.endpoint").value(isReset? "": slsSecret.getEndpoint()).build());
                ret.add(ConfigItem.builder().key("monagent.metricstore.write.project.name").value(isReset? "": slsSecret.getProject()).build());
                // The logstore name comes from the parsed storage config string, not from the
                // credential.
                ret.add(ConfigItem.builder().key("monagent.ob.logstore.write.store.name").value(isReset? "": configValue).build());
                ret.add(ConfigItem.builder().key("monagent.ob.metricstore.write.accessKey").value(isReset? "": slsSecret.getAccessKey()).build());
                ret.add(ConfigItem.builder().key("monagent.ob.metricstore.write.accessSecret").value(isReset? "": slsSecret.getAccessSecret()).build());
                break;
            case ES:
                EsSecret esSecret = credential.getEsSecret();
                ret.add(ConfigItem.builder().key("monagent.audit.output.type").value(isReset? "": "es").build());
                ret.add(ConfigItem.builder().key("monagent.sql.audit.es.addresses").value(isReset? "": esSecret.getUrl()).build());
                ret.add(ConfigItem.builder().key("monagent.sql.audit.es.username").value(isReset? "": esSecret.getUsername()).build());
                ret.add(ConfigItem.builder().key("monagent.sql.audit.es.password").value(isReset? "": esSecret.getPassword()).build());
                // The index name comes from the parsed storage config string, while addresses and
                // login come from the ES credential.
                ret.add(ConfigItem.builder().key("monagent.sql.audit.es.index.name").value(isReset? "": configValue).build());
                break;
            // An unknown type is only logged; the caller still submits the three common items.
            default:
                log.error("unknown externalStorageType: {}", entity.getExternalStorageType());
                break;
        }
        return ret;
    }

    /**
     * Wraps one ModifyObClusterConfigParametersTask in a named template; the task reads the
     * cluster id and the JSON parameter list from the context keys set below.
     */
    private TaskInstance submitUpdateSqlAuditParametersTask(Long clusterId, String params) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template t = templateBuilder.name("Modify obCluster sql audit config parameters")
                .andThen(new ModifyObClusterConfigParametersTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.put(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS, params);
        return taskInstanceManager.submitManualTask(t, context);
    }

    /**
     * Runs an SLS query for the maximum __time__ over the window from 0 to now, in seconds. The
     * result is the first content value of the first returned log, for example "1700000000"
     * becomes 1700000000. An empty result or a non-numeric value leaves 0.
     */
    private Long getSlsLatestDataTime(Long storageId, String logstore) {
        Credential credential = credentialService.getCredential(storageId);
        SlsSecret slsSecret = credential.getSlsSecret();
        Client client = newSLSClient(slsSecret.getEndpoint(), slsSecret.getAccessKey(), slsSecret.getAccessSecret());
        String query = "* | select max(__time__) as latest_time";
        // The upper bound is the current time in epoch seconds, narrowed to int as the request
        // takes it.
        GetLogsRequest request = new GetLogsRequest(slsSecret.getProject(), logstore, 0, (int) (System.currentTimeMillis() / 1000), "", query);
        long latestTime = 0L;
        try {
            GetLogsResponse response = client.GetLogs(request);
            if (response.GetCount() > 0) {
                String latestTimeStr = response.getLogs().get(0).GetLogItem().GetLogContents().get(0).GetValue();
                if (NumberUtils.isParsable(latestTimeStr)) {
                    latestTime = Long.parseLong(latestTimeStr);
                }
            }
        } catch (LogException e) {
            // Query errors are not swallowed: they abort getClusterSqlAuditConfig.
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure so the client is always shut down.
            client.shutdown();
        }
        return latestTime;
    }

    /**
     * Checks that the logstore exists in the credential's project by fetching it; any
     * LogException, not only a missing store, is reported as SLS_LOGSTORE_NOT_EXIST with the
     * logstore name.
     */
    private void validateLogStore(Long storageId, String logstore) {
        Credential credential = credentialService.getCredential(storageId);
        SlsSecret slsSecret = credential.getSlsSecret();
        //1: create client
        Client client = newSLSClient(slsSecret.getEndpoint(), slsSecret.getAccessKey(), slsSecret.getAccessSecret());

        try {
            //2: check logstore if is exist
            client.GetLogStore(slsSecret.getProject(), logstore);
        } catch (LogException e) {
            log.error("logStore {} is not exist", logstore);
            ExceptionUtils.illegalArgs(false, ErrorCodes.SLS_LOGSTORE_NOT_EXIST, new Object[]{logstore});
        } finally {
            client.shutdown();
        }
    }

    /**
     * Returns the newest record time in seconds, or 0 when the index is missing, the aggregation
     * has no finite value, or any exception occurs. The transport is closed by try-with-resources
     * on every path.
     */
    private Long getEsLatestDataTime(Long storageId, String index) {
        Credential credential = credentialService.getCredential(storageId);
        EsSecret esSecret = credential.getEsSecret();
        try (ApacheHttpClient5Transport transport = OpenSearchClientFactory.createTransport(esSecret.getUrl(), esSecret.getUsername(), esSecret.getPassword())) {
            OpenSearchClient client = new OpenSearchClient(transport);

            // Check if the index exists
            if (!client.indices().exists(request -> request.index(index)).value()) {
                log.warn("Not found ES index: {}", index);
                return 0L;
            }

            // Get the latest data time by aggregation
            Long latestTimeByAgg = getLatestTimeByAggregation(client, index);
            // A result of 0 or less is treated as no data, which falls through to the warning
            // below.
            if (latestTimeByAgg > 0) {
                log.info("ES latest time for index {} (by aggregation): {}", index, latestTimeByAgg);
                return latestTimeByAgg;
            }

            log.warn("No valid timestamp found in ES index: {}", index);
            return 0L;

        } catch (Exception e) {
            // Every failure is logged and mapped to 0, so reading a config never fails because of
            // ES.
            log.error("Failed to get latest data time from ES index: {}, error: {}", index, e.getMessage(), e);
            return 0L;
        }
    }

    /**
     * Checks the name locally first, then creates the index if it is absent. The name must have at
     * most 250 characters and match esIndexRegex, which needs at least two characters: "audit_log"
     * passes, "a" fails, "-audit" fails on its first character and "audit-" fails on its last.
     */
    private void validateIndex(Long storageId, String index) {
        ExceptionUtils.require(index.length() <= 250, ErrorCodes.COMMON_BAD_REQUEST, new Object[]{"index is too long"});
        ExceptionUtils.require(esIndexRegex.matcher(index).matches(), ErrorCodes.ES_INVALID_INDEX_NAME, new Object[]{index});
        Credential credential = credentialService.getCredential(storageId);
        EsSecret esSecret = credential.getEsSecret();
        // Connection details come from the stored ES credential for storageId.
        try (ApacheHttpClient5Transport transport = OpenSearchClientFactory.createTransport(esSecret.getUrl(), esSecret.getUsername(), esSecret.getPassword())) {
            OpenSearchClient client = new OpenSearchClient(transport);

            // Check if the index exists
            if (!client.indices().exists(request -> request.index(index)).value()) {
                // If the index does not exist, create it
                client.indices().create(request -> request.index(index));
            }
        } catch (Exception e) {
            // Any failure from the exists or create calls, including connection or login errors,
            // is reported as ES_INVALID_INDEX_NAME for this index.
            log.error("Failed to create ES index: {}, error: {}", index, e.getMessage(), e);
            ExceptionUtils.illegalArgs(false, ErrorCodes.ES_INVALID_INDEX_NAME, new Object[]{index});
        }
    }

    /**
     * Get the latest data time by aggregation query
     */
    private Long getLatestTimeByAggregation(OpenSearchClient client, String index) throws IOException {
        // A size 0 search with a single max aggregation on the "timestamp" field returns no
        // documents, only the aggregate.
        SearchResponse<Map> response = client.search(request -> request
                .index(index)
                .size(0) // We only need the aggregation result, not the documents
                .aggregations("latest_time", aggregation -> aggregation
                        .max(max -> max.field("timestamp"))
                ),
            Map.class);

        // The aggregation is looked up by the same name given in the request above.
        Aggregate maxAgg = response.aggregations().get("latest_time");
        // When there are no values to aggregate the max is not a finite number, so such results,
        // like a missing aggregate, give 0.
        if (maxAgg != null && maxAgg.isMax() &&
            !Double.isInfinite(maxAgg.max().value()) &&
            !Double.isNaN(maxAgg.max().value())) {

            // Scale the stored timestamp down by 10^6
            return maxAgg.max().value().longValue() / 1_000_000L;
        }

        return 0L;
    }

    /**
     * Only the tenant list for the chosen mode is stored; the other list is left unset. The
     * storage target becomes "logstore=<name>" for SLS or "index=<name>" for ES, and an empty
     * string for any other type.
     */
    private ObClusterSqlAuditConfigEntity convertToEntity(SqlAuditManagerParam sqlAuditManagerParam) {
        ObClusterSqlAuditConfigEntity entity = ObClusterSqlAuditConfigEntity.builder().
                clusterId(sqlAuditManagerParam.getClusterId()).
                collectMode(sqlAuditManagerParam.getCollectMode()).
                externalStorageType(sqlAuditManagerParam.getExternalStorageType()).
                externalStorageId(sqlAuditManagerParam.getExternalStorageId()).
                enabled(sqlAuditManagerParam.isEnabled()).
                userId(sqlAuditManagerParam.getUserId()).build();
        if (sqlAuditManagerParam.getCollectMode().equals(SqlAuditCollectMode.SPECIFIED)) {
            entity.setCollectTenantList(convertTenantIdListToString(sqlAuditManagerParam.getCollectTenantList()));
        } else if (sqlAuditManagerParam.getCollectMode().equals(SqlAuditCollectMode.EXCLUSION)) {
            entity.setExcludeTenantList(convertTenantIdListToString(sqlAuditManagerParam.getExcludeTenantList()));
        }
        StringBuilder storageConfigSb = new StringBuilder();
        if (sqlAuditManagerParam.getExternalStorageType().equals(SqlAuditStorageType.SLS)) {
            storageConfigSb.append("logstore=").append(sqlAuditManagerParam.getExternalStorageConfig().getLogstore());
        } else if (sqlAuditManagerParam.getExternalStorageType().equals(SqlAuditStorageType.ES)) {
            storageConfigSb.append("index=").append(sqlAuditManagerParam.getExternalStorageConfig().getIndex());
        }
        entity.setExternalStorageConfig(storageConfigSb.toString());
        return entity;
    }

    /**
     * Reverses convertToEntity: tenant ids are expanded into tenant info, and the text after the
     * first "=" of the storage config fills either logstore or index.
     */
    private SqlAuditConfigInfo convertToConfigInfo(ObClusterSqlAuditConfigEntity entity) {
        SqlAuditConfigInfo sqlAuditConfigInfo = SqlAuditConfigInfo.builder().
                id(entity.getId()).
                clusterId(entity.getClusterId()).
                collectMode(entity.getCollectMode()).
                externalStorageId(entity.getExternalStorageId()).
                externalStorageType(entity.getExternalStorageType()).
                enabled(entity.getEnabled()).
                userId(entity.getUserId()).build();
        if (entity.getCollectMode().equals(SqlAuditCollectMode.SPECIFIED)) {
            sqlAuditConfigInfo.setCollectTenantList(convertStringToTenantList(entity.getCollectTenantList()));
        } else if (entity.getCollectMode().equals(SqlAuditCollectMode.EXCLUSION)) {
            sqlAuditConfigInfo.setExcludeTenantList(convertStringToTenantList(entity.getExcludeTenantList()));
        }
        // Splits on the first "=" only, so "index=a=b" yields "a=b", and a value with nothing
        // after "=" yields "".
        String[] kvPair = StringUtils.split(entity.getExternalStorageConfig(), "=", 2);
        String configValue = kvPair.length == 2 ? kvPair[1] : "";
        if (entity.getExternalStorageType().equals(SqlAuditStorageType.SLS)) {
            sqlAuditConfigInfo.setExternalStorageConfig(ExternalStorageConfig.builder().logstore(configValue).build());
        } else if (entity.getExternalStorageType().equals(SqlAuditStorageType.ES)) {
            sqlAuditConfigInfo.setExternalStorageConfig(ExternalStorageConfig.builder().index(configValue).build());
        }
        return sqlAuditConfigInfo;
    }

    /**
     * Joins ids with commas, for example [1001, 1002] becomes "1001,1002"; a null or empty list
     * gives "".
     */
    private String convertTenantIdListToString(List<Long> tenantIdList) {
        if (tenantIdList == null || tenantIdList.isEmpty()) {
            return "";
        }
        StringBuilder tenantListSb = new StringBuilder();
        for (Long tenantId : tenantIdList) {
            tenantListSb.append(tenantId).append(",");
        }
        String tenantListStr = tenantListSb.toString();
        // Drops the trailing comma left by the loop; the list is non-empty here, so the string has
        // at least one.
        return tenantListStr.substring(0, tenantListStr.length() - 1);
    }

    /**
     * Like convertTenantIdListToString, but each id is first resolved through TenantService and
     * its OB tenant id is written instead.
     */
    private String convertIdListToTenantIdString(List<Long> tenantIdList) {
        if (tenantIdList == null || tenantIdList.isEmpty()) {
            return "";
        }
        StringBuilder tenantListSb = new StringBuilder();
        for (Long tenantId : tenantIdList) {
            Tenant tenant = tenantService.getTenant(tenantId);
            tenantListSb.append(tenant.getObTenantId()).append(",");
        }
        String tenantListStr = tenantListSb.toString();
        return tenantListStr.substring(0, tenantListStr.length() - 1);
    }
    /**
     * Parses a comma-separated list of internal tenant ids and loads each tenant. Ids whose tenant
     * is not found are logged and skipped, so the result can be shorter than the input; null or ""
     * gives an empty list.
     */
    private List<SqlAuditTenantInfo> convertStringToTenantList(String tenantListStr) {
        List<SqlAuditTenantInfo> tenantInfoList = new ArrayList<>();
        if (StringUtils.isEmpty(tenantListStr)) {
            return tenantInfoList;
        }
        String[] tenantIds = tenantListStr.split(",");
        for (String tenantId : tenantIds) {
            try {
                Tenant tenant = tenantService.getTenant(Long.parseLong(tenantId));
                tenantInfoList.add(SqlAuditTenantInfo.builder().id(Long.parseLong(tenantId)).
                        tenantName(tenant.getName()).obTenantId(tenant.getObTenantId()).build());
            } catch (NotFoundException e) {
                log.warn("tenant_id {} not found, message: {}", tenantId, e.getMessage());
            }
        }
        return tenantInfoList;
    }

    /**
     * Maps a stored internal id list to a comma-joined OB tenant id list through
     * convertStringToTenantList. If "1001,1002" is stored and tenant 1002 no longer exists, only
     * the OB tenant id of 1001 is returned.
     */
    private String convertTenantIdStrToObTenantIdStr(String tenantIdStr) {
        if (StringUtils.isEmpty(tenantIdStr)) {
            return "";
        }
        List<SqlAuditTenantInfo> tenantInfoList = convertStringToTenantList(tenantIdStr);
        StringBuilder obTenantListSb = new StringBuilder();
        for (SqlAuditTenantInfo tenantInfo : tenantInfoList) {
            obTenantListSb.append(tenantInfo.getObTenantId()).append(",");
        }
        String obTenantListStr = obTenantListSb.toString();
        // When every tenant was skipped the builder is empty, and this return keeps the substring
        // below from running on an empty string.
        if (StringUtils.isEmpty(obTenantListStr)) {
            return "";
        }
        return obTenantListStr.substring(0, obTenantListStr.length() - 1);
    }
}
