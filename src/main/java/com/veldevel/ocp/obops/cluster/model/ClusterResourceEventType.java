/*
 * Enumerates the kinds of resource change, each with a function that turns a
 * ClusterResourceEventContext into events. Creations and removals of units and servers come
 * straight from the context's key diffs, while migrations and size changes filter the kept pairs
 * for a changed address or size. extractEvents runs the function and stamps the type on each
 * event, and the private helpers format targets and resource text, with memory shown in GiB.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** The kinds of resource change found between two unit-distribution snapshots of a cluster. */
@Getter
@AllArgsConstructor
public enum ClusterResourceEventType {

    /**
     * Each added unit gives one event whose target and resource text describe the unit as it is in
     * the after snapshot.
     */
    UNIT_CREATED(BehaviorType.ADD, ctx -> ctx.addedUnits().stream()
            .map(u -> event(unitTarget(u), unitResource(u))).collect(Collectors.toList())),
    UNIT_DELETED(BehaviorType.REMOVE, ctx -> ctx.removedUnits().stream()
            .map(u -> event(unitTarget(u), unitResource(u))).collect(Collectors.toList())),
    UNIT_MIGRATED(BehaviorType.MIGRATE, ctx -> ctx.keptUnits().stream()
            .filter(p -> !Objects.equals(p.getLeft().getSvrIp(), p.getRight().getSvrIp())
                    || !Objects.equals(p.getLeft().getSvrPort(), p.getRight().getSvrPort()))
            .map(p -> event(unitTarget(p.getLeft()), p.getLeft().getSvrIp() + ":" + p.getLeft().getSvrPort()
                    + " -> " + p.getRight().getSvrIp() + ":" + p.getRight().getSvrPort()))
            .collect(Collectors.toList())),
    /**
     * Resized means max CPU or memory bytes differ, compared with Objects.equals so two nulls
     * count as equal; a unit that both moved and resized gives one event under each type.
     */
    UNIT_RESIZED(BehaviorType.MODIFY, ctx -> ctx.keptUnits().stream()
            .filter(p -> !Objects.equals(p.getLeft().getMaxCpu(), p.getRight().getMaxCpu())
                    || !Objects.equals(p.getLeft().getMemorySizeByte(), p.getRight().getMemorySizeByte()))
            .map(p -> event(unitTarget(p.getRight()), unitResource(p.getLeft()) + " -> " + unitResource(p.getRight())))
            .collect(Collectors.toList())),
    SERVER_ADDED(BehaviorType.ADD, ctx -> ctx.addedServers().stream()
            .map(s -> event(ClusterResourceEventContext.serverKey(s), serverResource(s))).collect(Collectors.toList())),
    SERVER_REMOVED(BehaviorType.REMOVE, ctx -> ctx.removedServers().stream()
            .map(s -> event(ClusterResourceEventContext.serverKey(s), serverResource(s))).collect(Collectors.toList())),
    /**
     * Only total CPU and total memory are compared, so a change in any other server stat gives no
     * event.
     */
    SERVER_RESOURCE_CHANGED(BehaviorType.MODIFY, ctx -> ctx.keptServers().stream()
            .filter(p -> !Objects.equals(p.getLeft().getCpuTotal(), p.getRight().getCpuTotal())
                    || !Objects.equals(p.getLeft().getMemoryTotalByte(), p.getRight().getMemoryTotalByte()))
            .map(p -> event(ClusterResourceEventContext.serverKey(p.getRight()),
                    serverResource(p.getLeft()) + " -> " + serverResource(p.getRight())))
            .collect(Collectors.toList()));

    /**
     * Bytes per GiB as a double, so the division in gib keeps the fraction.
     */
    private static final double GIB = 1024d * 1024 * 1024;

    private final BehaviorType behaviorType;
    /**
     * No getter is generated for the extractor, so callers reach it only through extractEvents.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final Function<ClusterResourceEventContext, List<ClusterResourceEvent>> extractor;

    /** The events of this kind between the two snapshots, each with this type set. */
    public List<ClusterResourceEvent> extractEvents(ClusterResourceEventContext context) {
        // The extractors build events without a type, so it is set here on each one before the
        // list is returned.
        List<ClusterResourceEvent> events = extractor.apply(context);
        events.forEach(e -> e.setEventType(this));
        return events;
    }

    public String getEventTitleKey() {
        // Builds an i18n key from the lowercase constant name, e.g. UNIT_CREATED gives
        // ocp.obops.cluster.resource-event.unit_created.title.
        return "ocp.obops.cluster.resource-event." + name().toLowerCase() + ".title";
    }

    private static ClusterResourceEvent event(String target, String resource) {
        ClusterResourceEvent event = new ClusterResourceEvent();
        event.setEventTarget(target);
        event.setResourceDescription(resource);
        return event;
    }

    private static String unitTarget(ClusterUnitViewOfUnit u) {
        // Formats as tenant (zone, ip:port); any null part prints as the text null.
        return String.format("%s (%s, %s:%s)", u.getTenantName(), u.getZone(), u.getSvrIp(), u.getSvrPort());
    }

    private static String unitResource(ClusterUnitViewOfUnit u) {
        return String.format("cpu %s, memory %s GiB", u.getMaxCpu(), gib(u.getMemorySizeByte()));
    }

    private static String serverResource(ServerResourceStats s) {
        return String.format("cpu %s, memory %s GiB", s.getCpuTotal(), gib(s.getMemoryTotalByte()));
    }

    private static String gib(Long bytes) {
        // Null memory prints as a dash; otherwise one decimal in the default locale, e.g.
        // 8589934592 bytes / 1073741824 gives 8.0.
        return bytes == null ? "-" : String.format("%.1f", bytes / GIB);
    }

    /**
     * Groups the event types by the kind of change and carries the i18n key of each kind.
     */
    @Getter
    @AllArgsConstructor
    public enum BehaviorType {
        ADD("ocp.obops.cluster.resource-event.behavior.add"),
        REMOVE("ocp.obops.cluster.resource-event.behavior.remove"),
        MIGRATE("ocp.obops.cluster.resource-event.behavior.migrate"),
        MODIFY("ocp.obops.cluster.resource-event.behavior.modify");

        private final String behaviorKey;
    }
}
