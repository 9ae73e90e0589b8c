/*
 * Reads the collation list from the cluster's sys tenant operator on every call and shapes it two
 * ways: grouped by charset with a default and member collations, or indexed by collation id.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.common.model.Charset;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCollation;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Charsets and collations of a cluster, read from its sys tenant.
 */
@Service
public class ClusterCharsetServiceImpl {

    /** Oracle mode tenants take text charsets only. */
    private static final String BINARY = "binary";

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    public List<Charset> listCharsets(Long clusterId, TenantMode mode) {
        // Grouping into a LinkedHashMap keeps charsets in the order their first collation arrives;
        // in Oracle mode the binary charset, compared ignoring case, is dropped before grouping.
        Map<String, List<ObCollation>> byCharset = listCollations(clusterId).stream()
                .filter(c -> mode != TenantMode.ORACLE || !BINARY.equalsIgnoreCase(c.getCharset()))
                .collect(Collectors.groupingBy(ObCollation::getCharset, LinkedHashMap::new, Collectors.toList()));
        // The default collation is the first in the group whose isDefault is TRUE; a null or false
        // flag never counts, so a charset with no flagged collation gets null.
        return byCharset.entrySet().stream().map(e -> Charset.builder().name(e.getKey())
                .defaultCollation(e.getValue().stream().filter(c -> Boolean.TRUE.equals(c.getIsDefault()))
                        .map(ObCollation::getCollation).findFirst().orElse(null))
                .collations(e.getValue().stream().map(ObCollation::getCollation).collect(Collectors.toList()))
                .build()).collect(Collectors.toList());
    }

    /** Collations by id (the collation type of a tenant). */
    public Map<Long, ObCollation> getCollationMap(Long clusterId) {
        // When two collations share an id, the first one is kept instead of making toMap throw.
        return listCollations(clusterId).stream()
                .collect(Collectors.toMap(ObCollation::getId, Function.identity(), (a, b) -> a));
    }

    private List<ObCollation> listCollations(Long clusterId) {
        return systemObOperatorFactory.createClusterOperator(clusterId).listCollations();
    }
}
