/*
 * Compares two unit-distribution snapshots by keying their units and servers into ordered maps and
 * diffing the key sets. ClusterResourceEventType calls the added, removed and kept methods to
 * build its events. Each call indexes both snapshots again, so results follow the snapshot lists
 * as they are at call time. A null list counts as empty, but both snapshots must be non-null.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import lombok.Getter;
import org.apache.commons.lang3.tuple.Pair;

/** Two neighbouring unit-distribution snapshots and what changed between them. */
@Getter
public class ClusterResourceEventContext {

    private final UnitDistributeSnapshot before;
    private final UnitDistributeSnapshot after;

    public ClusterResourceEventContext(UnitDistributeSnapshot before, UnitDistributeSnapshot after) {
        this.before = before;
        this.after = after;
    }

    /**
     * Units whose key appears in after but not in before; if before is empty, every unit of after
     * comes back, in after's order.
     */
    public List<ClusterUnitViewOfUnit> addedUnits() {
        return missingIn(units(after), units(before));
    }

    public List<ClusterUnitViewOfUnit> removedUnits() {
        return missingIn(units(before), units(after));
    }

    /** Units present in both snapshots, as (before, after). */
    public List<Pair<ClusterUnitViewOfUnit, ClusterUnitViewOfUnit>> keptUnits() {
        return common(units(before), units(after));
    }

    public List<ServerResourceStats> addedServers() {
        return missingIn(servers(after), servers(before));
    }

    public List<ServerResourceStats> removedServers() {
        return missingIn(servers(before), servers(after));
    }

    public List<Pair<ServerResourceStats, ServerResourceStats>> keptServers() {
        return common(servers(before), servers(after));
    }

    static String serverKey(ServerResourceStats s) {
        return s.getIp() + ":" + s.getPort();
    }

    private static Map<Object, ClusterUnitViewOfUnit> units(UnitDistributeSnapshot snapshot) {
        // A unit is keyed by its unit id when present, otherwise by tenant@zone@ip:port; a unit
        // that has an id in one snapshot and none in the other gets two different keys, so it
        // shows up as removed and added rather than kept.
        return index(snapshot.getUnitResourceStatsList(), u -> u.getObUnitId() != null ? u.getObUnitId()
                : u.getTenantName() + "@" + u.getZone() + "@" + u.getSvrIp() + ":" + u.getSvrPort());
    }

    private static Map<Object, ServerResourceStats> servers(UnitDistributeSnapshot snapshot) {
        return index(snapshot.getServerResourceStatsList(), ClusterResourceEventContext::serverKey);
    }

    /**
     * Builds the map in list order; null items are skipped, and on a duplicate key putIfAbsent
     * keeps the first item, so later duplicates never appear in any diff.
     */
    private static <T> Map<Object, T> index(List<T> items, Function<T, Object> key) {
        Map<Object, T> map = new LinkedHashMap<>();
        if (items != null) {
            items.stream().filter(Objects::nonNull).forEach(item -> map.putIfAbsent(key.apply(item), item));
        }
        return map;
    }

    /**
     * Results follow the iteration order of from, which is the order of its snapshot list.
     */
    private static <T> List<T> missingIn(Map<Object, T> from, Map<Object, T> other) {
        List<T> result = new ArrayList<>();
        from.forEach((key, value) -> {
            if (!other.containsKey(key)) {
                result.add(value);
            }
        });
        return result;
    }

    /**
     * Pairs follow the order of the before snapshot and carry the after item found under the same
     * key.
     */
    private static <T> List<Pair<T, T>> common(Map<Object, T> before, Map<Object, T> after) {
        List<Pair<T, T>> result = new ArrayList<>();
        before.forEach((key, value) -> {
            if (after.containsKey(key)) {
                result.add(Pair.of(value, after.get(key)));
            }
        });
        return result;
    }
}
