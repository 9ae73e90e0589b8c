/*
 * Three mappings share one property scheme. putProperty flattens a cluster event into an ordered
 * property map; system events keep it as a map and server events as one joined string. Stored
 * system events become API events, whose description and message come from the module and event
 * names when there is no template. getMessage renders template text against those properties.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventTemplateEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterServerEventEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterSystemEventEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the events a cluster reports to the stored rows and the stored rows to the API model. The
 * named values of an event (name1 = value1 ...) become its properties; a message template names
 * them as ${name}.
 */
public final class ClusterSystemEventMapper {

    /**
     * Property key under which an event's extra info is kept next to its named values.
     */
    public static final String EXTRA_INFO = "extra_info";
    /**
     * Captures the name inside ${...}: everything up to the first closing brace.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private ClusterSystemEventMapper() {}

    /** Modules and their events, both sorted by name. */
    public static ClusterSystemEventMeta toClusterSystemEventMeta(Map<String, List<String>> moduleEventMap) {
        ClusterSystemEventMeta meta = new ClusterSystemEventMeta();
        // A null map gives a meta with no modules; duplicate event names within a module are
        // removed.
        if (moduleEventMap != null) {
            moduleEventMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(e -> meta.getModules().add(new ClusterSystemEventMeta.Module(e.getKey(),
                            e.getValue().stream().distinct().sorted().collect(Collectors.toList()))));
        }
        return meta;
    }

    /**
     * Without a template the event is described by its module and event name, and its message lists
     * its properties.
     */
    public static ClusterSystemEvent toClusterSystemEvent(ObClusterSystemEventEntity entity,
            Optional<ObClusterSystemEventTemplateEntity> template) {
        // Copied into a new LinkedHashMap so the event does not share the entity's map, while
        // keeping the entity's iteration order.
        Map<String, String> properties = entity.getProperties() == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(entity.getProperties());
        ClusterSystemEvent event = new ClusterSystemEvent(entity.getId(), entity.getClusterId(),
                entity.getTimestamp(), entity.getModule(), entity.getEvent(), entity.getRsSvrIp(), properties,
                null, null);
        // With a template, description and message are left null here.
        if (template.isEmpty()) {
            event.setDescription(entity.getModule() + " " + entity.getEvent());
            // Example: properties {zone=z1, reason=down} give the message "zone: z1, reason:
            // down"; no properties give an empty message.
            event.setMessage(properties.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                    .collect(Collectors.joining(", ")));
        }
        return event;
    }

    /** Fills each ${name} of the template with the property of that name; unknown names stay. */
    public static String getMessage(String template, Map<String, String> properties) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // With null properties every placeholder stays as written.
            String value = properties == null ? null : properties.get(matcher.group(1));
            // quoteReplacement keeps $ and backslashes in values literal. Example: "zone ${zone}
            // ${x}" with {zone=z1} gives "zone z1 ${x}".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static ObClusterSystemEventEntity toObClusterSystemEventEntity(long clusterId, RootServiceEvent event) {
        // The order is name1, name2, name3, then extra_info; a repeated name overwrites the
        // earlier value but keeps its first position.
        Map<String, String> properties = new LinkedHashMap<>();
        putProperty(properties, event.getName1(), event.getValue1());
        putProperty(properties, event.getName2(), event.getValue2());
        putProperty(properties, event.getName3(), event.getValue3());
        putProperty(properties, EXTRA_INFO, event.getExtraInfo());
        return ObClusterSystemEventEntity.builder()
                .clusterId(clusterId)
                .timestamp(toOffsetDateTime(event.getGmtCreate()))
                .module(event.getModule())
                .event(event.getEvent())
                .rsSvrIp(event.getRsSvrIp())
                .properties(properties)
                .build();
    }

    /** The value holds the event's named values as "name: value" pairs. */
    public static ObClusterServerEventEntity toObClusterServerEventEntity(long clusterId, ServerEvent event) {
        Map<String, String> properties = new LinkedHashMap<>();
        putProperty(properties, event.getName1(), event.getValue1());
        putProperty(properties, event.getName2(), event.getValue2());
        putProperty(properties, event.getName3(), event.getValue3());
        putProperty(properties, EXTRA_INFO, event.getExtraInfo());
        // The same properties as for a system event, flattened to "name: value" pairs joined by
        // comma and space.
        return ObClusterServerEventEntity.builder()
                .clusterId(clusterId)
                .timestamp(toOffsetDateTime(event.getGmtCreate()))
                .svrIp(event.getSvrIp())
                .svrPort(event.getSvrPort())
                .module(event.getModule())
                .event(event.getEvent())
                .value(properties.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                        .collect(Collectors.joining(", ")))
                .build();
    }

    private static void putProperty(Map<String, String> properties, String name, String value) {
        // Blank names and empty values are dropped, so a missing name or value never makes a
        // property.
        if (StringUtils.isNotBlank(name) && StringUtils.isNotEmpty(value)) {
            properties.put(name, value);
        }
    }

    private static OffsetDateTime toOffsetDateTime(Timestamp timestamp) {
        // The SQL timestamp is read as an instant and given the JVM's default zone; null stays
        // null.
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }
}
