package com.veldevel.ocp.obops.parameter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObMetaVersionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObMetaVersionRepository;
import com.veldevel.ocp.core.version.ob.ObVersion;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Shared upsert and version lookup of parameter and system variable metadata rows. */
final class MetaVersions {

    private MetaVersions() {}

    /**
     * Saves the rows that are new: a row equal (but for its id) to a stored one of the same name
     * reuses that one. Returns the rows in input order, each with its id.
     */
    static <T> List<T> upsert(List<T> rows, Function<T, String> name, Function<Set<String>, List<T>> findByNames,
            BiPredicate<T, T> sameContent, Function<List<T>, List<T>> saveAll) {
        List<T> known = new ArrayList<>(findByNames.apply(rows.stream().map(name).collect(Collectors.toSet())));
        List<T> toSave = new ArrayList<>();
        for (T row : rows) {
            if (Stream.concat(known.stream(), toSave.stream()).noneMatch(k -> sameContent.test(k, row))) {
                toSave.add(row);
            }
        }
        known.addAll(saveAll.apply(toSave));
        return rows.stream().map(r -> known.stream().filter(k -> sameContent.test(k, r)).findFirst().orElseThrow())
                .collect(Collectors.toList());
    }

    static void associate(ObMetaVersionRepository repository, String metaType, String obVersion, List<Long> ids) {
        repository.deleteByMetaTypeAndObVersion(metaType, obVersion);
        repository.saveAll(ids.stream().distinct()
                .map(id -> ObMetaVersionEntity.builder().metaType(metaType).obVersion(obVersion).metaId(id).build())
                .collect(Collectors.toList()));
    }

    /**
     * Of the candidate rows, the one associated with the version: the full version first, then
     * the same short version; else the newest row. An empty list gives empty.
     */
    static <T> Optional<T> pick(ObMetaVersionRepository repository, String metaType, List<T> candidates,
            Function<T, Long> id, String obVersion) {
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        if (obVersion != null) {
            Map<Long, T> byId = candidates.stream().collect(Collectors.toMap(id, c -> c, (a, b) -> a));
            List<ObMetaVersionEntity> links = repository.findByMetaTypeAndMetaIdIn(metaType, byId.keySet());
            ObVersion wanted = new ObVersion(obVersion);
            Optional<T> match = links.stream()
                    .filter(l -> Objects.equals(new ObVersion(l.getObVersion()), wanted)).map(l -> byId.get(l.getMetaId()))
                    .findFirst()
                    .or(() -> links.stream().filter(l -> new ObVersion(l.getObVersion()).getShortVersion()
                            .equals(wanted.getShortVersion())).map(l -> byId.get(l.getMetaId())).findFirst());
            if (match.isPresent()) {
                return match;
            }
        }
        return candidates.stream().max(Comparator.comparing(id));
    }

    /** Equal but for the id. */
    static boolean sameContent(Object a, Object b) {
        ObjectNode x = JsonUtils.mapper().valueToTree(a);
        ObjectNode y = JsonUtils.mapper().valueToTree(b);
        x.remove("id");
        y.remove("id");
        return x.equals(y);
    }
}
