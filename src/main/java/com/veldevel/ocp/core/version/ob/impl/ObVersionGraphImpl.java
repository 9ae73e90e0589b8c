/*
 * Loads the upgrade dependency YAML into a list of entries and finds shortest upgrade paths over
 * it with a breadth-first search. Each can_be_upgraded_to name is resolved back to an entry
 * through find. The entry list is the only state and is only read after construction.
 */
package com.veldevel.ocp.core.version.ob.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;

import org.yaml.snakeyaml.Yaml;

/**
 * The upgrade graph read from an upgrade dependency file: a YAML list of entries with
 * {@code version}, {@code can_be_upgraded_to}, {@code deprecated} and {@code require_from_binary}
 * (a boolean, or {@code {value, when_come_from}}). A version given without a build number matches
 * every build of it, and a query without a build number matches any build.
 */
public class ObVersionGraphImpl implements ObVersionGraph<ObUpgradeVersion> {

    /**
     * Kept in file order; find returns the first match, so when several entries fit, the earlier
     * one wins.
     */
    private final List<ObUpgradeVersion> versions;

    public ObVersionGraphImpl(List<ObUpgradeVersion> versions) {
        this.versions = versions;
    }

    public static ObVersionGraphImpl fromFile(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return fromStream(in);
        }
    }

    public static ObVersionGraphImpl fromResource(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource instead of throwing, hence the
        // explicit check.
        try (InputStream in = ObVersionGraphImpl.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("resource not found: " + resource);
            }
            return fromStream(in);
        }
    }

    @SuppressWarnings("unchecked")
    private static ObVersionGraphImpl fromStream(InputStream in) throws IOException {
        Object root = new Yaml().load(in);
        // An empty document loads as null and is rejected here as well.
        if (!(root instanceof List)) {
            throw new IOException("upgrade dependency file is not a list");
        }
        List<ObUpgradeVersion> versions = new ArrayList<>();
        for (Object item : (List<Object>) root) {
            Map<String, Object> entry = (Map<String, Object>) item;
            ObUpgradeVersion version = ObUpgradeVersion.builder()
                    .version(String.valueOf(entry.get("version")))
                    .canBeUpgradedTo(strings(entry.get("can_be_upgraded_to")))
                    .deprecated(Boolean.TRUE.equals(entry.get("deprecated")))
                    .build();
            Object binary = entry.get("require_from_binary");
            // The value is either a plain boolean or a map holding value and when_come_from; a
            // missing or non-boolean value counts as false.
            if (binary instanceof Map) {
                version.setRequireFromBinary(Boolean.TRUE.equals(((Map<String, Object>) binary).get("value")));
                version.setWhenComeFrom(strings(((Map<String, Object>) binary).get("when_come_from")));
            } else {
                version.setRequireFromBinary(Boolean.TRUE.equals(binary));
            }
            versions.add(version);
        }
        return new ObVersionGraphImpl(versions);
    }

    /**
     * Accepts a list or a single scalar. YAML can read a version such as 4.2 as a number, so every
     * element goes through String.valueOf.
     */
    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            ((List<?>) value).forEach(v -> list.add(String.valueOf(v)));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    @Override
    public List<ObUpgradeVersion> findShortestUpgradePath(String fromVersion, String toVersion) {
        // Both ends are parsed first, so a malformed version string throws
        // IllegalArgumentException instead of returning an empty list.
        Optional<ObUpgradeVersion> from = find(new ObVersion(fromVersion));
        Optional<ObUpgradeVersion> to = find(new ObVersion(toVersion));
        if (from.isEmpty() || to.isEmpty()) {
            return new ArrayList<>();
        }
        // previous maps each reached entry to the entry it was reached from, and the start maps to
        // itself so it counts as visited. Because the search is breadth-first, the first time the
        // target is dequeued its path has the fewest upgrades.
        Map<ObUpgradeVersion, ObUpgradeVersion> previous = new HashMap<>();
        Deque<ObUpgradeVersion> queue = new ArrayDeque<>();
        queue.add(from.get());
        previous.put(from.get(), from.get());
        while (!queue.isEmpty()) {
            ObUpgradeVersion current = queue.poll();
            if (current == to.get()) {
                List<ObUpgradeVersion> path = new ArrayList<>();
                // Walks back through previous from the target, then reverses. For example, edges
                // A->B->C collect [C, B], add A, and reverse to [A, B, C]. When from and to are
                // the same entry, the path is [from].
                for (ObUpgradeVersion v = current; v != from.get(); v = previous.get(v)) {
                    path.add(v);
                }
                path.add(from.get());
                Collections.reverse(path);
                return path;
            }
            for (String next : current.getCanBeUpgradedTo()) {
                // Targets missing from the file and entries already reached are skipped. A
                // deprecated version can be the destination but never a step in between.
                find(new ObVersion(next)).filter(v -> !previous.containsKey(v))
                        .filter(v -> v == to.get() || !v.isDeprecated())
                        .ifPresent(v -> {
                            previous.put(v, current);
                            queue.add(v);
                        });
            }
        }
        return new ArrayList<>();
    }

    /**
     * The entry of a version: the same full version, else a build-less entry of its short version,
     * else (for a version without build number) any entry of its short version.
     */
    private Optional<ObUpgradeVersion> find(ObVersion version) {
        Optional<ObUpgradeVersion> match = versions.stream()
                .filter(v -> new ObVersion(v.getVersion()).equals(version)).findFirst();
        if (match.isEmpty()) {
            match = versions.stream().filter(v -> new ObVersion(v.getVersion())
                    .equals(new ObVersion(version.getShortVersion()))).findFirst();
        }
        if (match.isEmpty() && version.getBuildNumber() == 0L) {
            match = versions.stream().filter(v -> new ObVersion(v.getVersion()).getShortVersion()
                    .equals(version.getShortVersion())).findFirst();
        }
        return match;
    }
}
