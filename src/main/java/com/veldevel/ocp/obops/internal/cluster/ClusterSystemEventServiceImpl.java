/*
 * Serves cluster system events stored in the monitor database and copies new root-service and
 * server events into it from the cluster. At startup the event templates are read once into a
 * module-to-event-names map and a multimap keyed by module and event. The map backs the metadata
 * call, and the multimap attaches localized descriptions and messages to each page of stored
 * events. Each sync starts from the newest stored event of its kind for the cluster, or from the
 * epoch when there is none. It then pages through the cluster's events up to now in batches of
 * 1000, saving each batch before it fetches the next.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSystemEventTemplateRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterServerEventEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterServerEventRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterSystemEventEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterSystemEventRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;
import com.veldevel.ocp.obops.internal.cluster.helper.ClusterSystemEventMapper;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterSystemEventServiceImpl implements ClusterSystemEventService {
    /**
     * Page size for each fetch from the cluster; the sync loops add it to the offset, so pages are
     * requested at offsets 0, 1000, 2000 and so on.
     */
    private static final int BATCH_GET_DEFAULT_EVENTS = 1000;

    @Autowired
    private SystemObOperatorFactory obOperatorFactory;

    @Autowired
    private ObClusterSystemEventRepository systemEventRepository;

    @Autowired
    private ObClusterServerEventRepository serverEventRepository;

    @Autowired
    private ObClusterSystemEventTemplateRepository systemEventTemplateRepository;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Filled only in init, so templates added to the repository after startup are not seen by
     * lookups.
     */
    private ImmutableListMultimap<String, ObClusterSystemEventTemplateEntity> eventTemplateCache;

    /**
     * Maps each module to the event names of its templates, in the order the repository returned
     * them.
     */
    private Map<String, List<String>> moduleEventMap;

    @PostConstruct
    public void init() {
        List<ObClusterSystemEventTemplateEntity> templateEntityList = systemEventTemplateRepository.findAll();
        this.moduleEventMap = templateEntityList.stream()
            .collect(Collectors.groupingBy(ObClusterSystemEventTemplateEntity::getModule,
                Collectors.mapping(ObClusterSystemEventTemplateEntity::getEvent, Collectors.toList())));
        // Multimaps.index keeps every template under its key, so two templates with the same
        // module and event both stay, in list order.
        this.eventTemplateCache = Multimaps.index(templateEntityList,
            t -> getSystemEventCacheKey(t.getModule(), t.getEvent()));

        log.info("Init eventTemplateCache: {} cache entries, {} elements.", eventTemplateCache.size(),
            templateEntityList.size());
    }

    /**
     * The meta is built only from the startup template map, so the clusterId argument does not
     * change the result.
     */
    public ClusterSystemEventMeta findSystemEventMeta(long clusterId) {
        return ClusterSystemEventMapper.toClusterSystemEventMeta(moduleEventMap);
    }


    @Override
    public Page<ClusterSystemEvent> findSystemEvents(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
                                                     List<String> modules, List<String> events, Pageable pageable) {

        // The repository does the filtering and paging; each entity in the returned page is then
        // mapped and enriched on its own.
        return systemEventRepository.findAllByClusterAndTimeAndModuleAndEvent(clusterId, startTime, endTime, modules, events, pageable)
            .map(e -> {
                ClusterSystemEvent event = ClusterSystemEventMapper.toClusterSystemEvent(e,
                    getSystemEventTemplate(e.getModule(), e.getEvent()));
                // When a template exists, its description and message are resolved in the locale
                // of the current request context. The message template is then filled from the
                // event's properties. Without a template, the event keeps whatever the mapper set.
                getSystemEventTemplate(e.getModule(), e.getEvent()).ifPresent(
                    val -> {
                        event.setDescription(i18nFieldResolver.resolve(val.getDescriptionI18nKey(),
                            LocaleContextHolder.getLocale()));
                        event.setMessage(ClusterSystemEventMapper.getMessage(i18nFieldResolver.resolve(val.getMessageTemplateI18nKey(),
                            LocaleContextHolder.getLocale()), event.getProperties()));
                    }
                );
                return event;
            });
    }

    public void syncSystemEvents(long clusterId) {
        // An epoch start means a cluster with no stored events has its whole event history read on
        // the first sync.
        Timestamp startTime = Timestamp.from(Instant.EPOCH);
        Optional<ObClusterSystemEventEntity> lastSyncedEntity =
            systemEventRepository.findFirstByClusterIdOrderByTimestampDesc(clusterId);

        if (lastSyncedEntity.isPresent()) {
            OffsetDateTime lastSyncedTime = lastSyncedEntity.get().getTimestamp();
            // The stored offset time becomes a wall-clock time in the JVM default zone, and
            // Timestamp.valueOf reads it back in that same zone, so the instant is unchanged.
            startTime = Timestamp.valueOf(LocalDateTime.ofInstant(lastSyncedTime.toInstant(),
                ZoneOffset.systemDefault()));
        }
        // The end time is fixed once, so every page of this run uses the same window.
        Timestamp endTime = Timestamp.from(Instant.now());
        syncSystemEvents(clusterId, startTime, endTime);
        log.info("Finished sync system events: cluster {}, startTime {}, endTime {} ",
            clusterId, startTime, endTime);
    }

    @Transactional(rollbackOn = {Exception.class})
    void batchSaveRootServiceEvent(long clusterId, List<RootServiceEvent> events) {
        // A null list fails at once with NullPointerException before any entity is built; an empty
        // list saves nothing.
        Objects.requireNonNull(events, "List of system events to be saved cannot be null");
        List<ObClusterSystemEventEntity> entities = events.stream()
            .map(event -> ClusterSystemEventMapper.toObClusterSystemEventEntity(clusterId, event))
            .collect(Collectors.toList());
        systemEventRepository.saveAll(entities);
        log.info("Batch saved {} system events to database for cluster {}", entities.size(), clusterId);
    }

    public void syncServerEvents(long clusterId) {
        // Same start rule as for system events but based on the newest stored server event, so the
        // two kinds keep separate progress.
        Timestamp startTime = Timestamp.from(Instant.EPOCH);
        Optional<ObClusterServerEventEntity> lastSyncedEntity =
            serverEventRepository.findFirstByClusterIdOrderByTimestampDesc(clusterId);

        if (lastSyncedEntity.isPresent()) {
            OffsetDateTime lastSyncedTime = lastSyncedEntity.get().getTimestamp();
            startTime = Timestamp.valueOf(LocalDateTime.ofInstant(lastSyncedTime.toInstant(),
                ZoneOffset.systemDefault()));
        }
        Timestamp endTime = Timestamp.from(Instant.now());
        syncServerEvents(clusterId, startTime, endTime);
        log.info("Finished sync server events: cluster {}, startTime {}, endTime {} ",
            clusterId, startTime, endTime);
    }

    @Transactional(rollbackOn = {Exception.class})
    void batchSaveServerEvent(long clusterId, List<ServerEvent> events) {
        Objects.requireNonNull(events, "List of server events to be saved cannot be null");
        List<ObClusterServerEventEntity> entities = events.stream()
            .map(event -> ClusterSystemEventMapper.toObClusterServerEventEntity(clusterId, event))
            .collect(Collectors.toList());

        serverEventRepository.saveAll(entities);
        log.info("Batch saved {} server events to database for cluster {}", entities.size(), clusterId);
    }

    /**
     * Pages through the window in steps of the batch size until a page comes back null or empty. A
     * batch that fails to save is logged and ends this run, so it and later pages are read again on
     * the next sync.
     */
    private void syncSystemEvents(long clusterId, Timestamp startTime, Timestamp endTime) {
        Validate.notNull(startTime);
        Validate.notNull(endTime);
        int limit = BATCH_GET_DEFAULT_EVENTS;
        int offset = 0;
        List<RootServiceEvent> batchEvents = getRootServiceEvents(clusterId, startTime, endTime, offset);

        while (Objects.nonNull(batchEvents) && batchEvents.size() > 0) {
            try {
                batchSaveRootServiceEvent(clusterId, batchEvents);
                log.info("Sync-ed {} system events for cluster {}, startTime {}, endTime {}, limit {}, offset {}",
                    batchEvents.size(), clusterId, startTime, endTime, limit, offset);
            } catch (Exception e) {
                log.warn("An exception occurred when saving events " + e.getMessage());
                log.warn("Exception", e);
                break;
            }
            // The offset always moves by the full limit; e.g. 2500 events in the window are read
            // as pages of 1000, 1000 and 500, then an empty page at offset 3000 ends the loop.
            offset += limit;
            batchEvents = getRootServiceEvents(clusterId, startTime, endTime, offset);
        }
    }

    /**
     * Returns the first template stored under the module-event key, or empty when nothing is
     * cached for it.
     */
    private Optional<ObClusterSystemEventTemplateEntity> getSystemEventTemplate(String module, String event) {
        String cacheKey = getSystemEventCacheKey(module, event);
        if (eventTemplateCache.containsKey(cacheKey)) {
            return eventTemplateCache.get(cacheKey).stream().findFirst();
        }
        return Optional.empty();
    }


    private List<RootServiceEvent> getRootServiceEvents(long clusterId, Timestamp startTime, Timestamp endTime,
                                                        Integer offset) {
        // A new cluster operator is created for each page fetch, and it receives the excluded
        // module events from the property manager along with the window, batch size and offset.
        return getClusterOperator(clusterId).listRootServiceEvents(startTime,
            endTime,
            propertyManager.getExcludedModuleEvents(),
            BATCH_GET_DEFAULT_EVENTS,
            offset);
    }

    /**
     * Pages like the system event loop, except the success log is written before the save, so it
     * also appears for a batch whose save then fails and ends the run.
     */
    private void syncServerEvents(long clusterId, Timestamp startTime, Timestamp endTime) {
        Validate.notNull(startTime);
        Validate.notNull(endTime);
        int limit = BATCH_GET_DEFAULT_EVENTS;
        int offset = 0;
        List<ServerEvent> batchEvents = getServerEvents(clusterId, startTime, endTime, offset);

        while (Objects.nonNull(batchEvents) && batchEvents.size() > 0) {
            try {
                log.info("Sync-ed {} server events for cluster {}, startTime {}, endTime {}, limit {}, offset {}",
                    batchEvents.size(), clusterId, startTime, endTime, limit, offset);
                batchSaveServerEvent(clusterId, batchEvents);
            } catch (Exception e) {
                log.warn("An exception occurred when saving server events " + e.getMessage());
                log.warn("Exception", e);
                break;
            }
            offset += limit;
            batchEvents = getServerEvents(clusterId, startTime, endTime, offset);
        }
    }

    private List<ServerEvent> getServerEvents(long clusterId, Timestamp startTime, Timestamp endTime,
                                              Integer offset) {
        // Unlike system events, server events are fetched with an include list taken from
        // properties rather than an exclude list.
        return getClusterOperator(clusterId).listServerEvents(startTime, endTime,
            propertyManager.getIncludeServerEvents(),
            BATCH_GET_DEFAULT_EVENTS, offset);
    }

    private ClusterOperator getClusterOperator(Long clusterId) {
        return obOperatorFactory.createClusterOperator(clusterId);
    }

    /**
     * Joins module and event with a hyphen, e.g. module "A" and event "b" give "A-b"; init and
     * lookup both build keys here, so they always match.
     */
    private String getSystemEventCacheKey(String module, String event) {
        return String.join("-",module, event);
    }
}
