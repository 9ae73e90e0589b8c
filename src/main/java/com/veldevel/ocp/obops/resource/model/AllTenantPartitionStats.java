package com.veldevel.ocp.obops.resource.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The partition statistics of one tenant at one collection time, as the collector stores them
 * (JSON). Rows of a table may arrive split (e.g. one per server); mergeTable joins them.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AllTenantPartitionStats {

    private Long clusterId;
    private String tenantName;
    private Long obTenantId;
    private Long timestamp;
    private List<TableStats> tables = new ArrayList<>();

    private long tableCount;
    private long partitionCount;
    private long rowCount;
    private long dataSizeByte;
    /** tablegroup name to the tables ("database.table") in it */
    private Map<String, List<String>> tablegroupIndex = new LinkedHashMap<>();

    /** Joins the rows of the same database and table into one, keeping all their partitions. */
    public void mergeTable() {
        Map<String, TableStats> merged = new LinkedHashMap<>();
        for (TableStats table : tables) {
            TableStats target = merged.putIfAbsent(table.key(), table);
            if (target != null) {
                target.getPartitions().addAll(table.getPartitions());
                if (target.getTablegroupName() == null) {
                    target.setTablegroupName(table.getTablegroupName());
                }
            }
        }
        tables = new ArrayList<>(merged.values());
    }

    /**
     * Recomputes the table and tenant totals from the partitions. A partition's rows and size are
     * counted once, from its leader replica (from any replica when none is marked leader).
     */
    public void refreshStats() {
        tableCount = tables.size();
        partitionCount = rowCount = dataSizeByte = 0;
        for (TableStats table : tables) {
            Map<Object, PartitionStats> byPartition = new LinkedHashMap<>();
            for (PartitionStats p : table.getPartitions()) {
                Object key = p.getPartitionId() != null ? p.getPartitionId() : p.getPartitionName();
                PartitionStats current = byPartition.get(key);
                if (current == null || (!Boolean.TRUE.equals(current.getLeader()) && Boolean.TRUE.equals(p.getLeader()))) {
                    byPartition.put(key, p);
                }
            }
            table.setPartitionCount(byPartition.size());
            table.setRowCount(byPartition.values().stream().mapToLong(PartitionStats::getRowCount).sum());
            table.setDataSizeByte(byPartition.values().stream().mapToLong(PartitionStats::getDataSizeByte).sum());
            partitionCount += table.getPartitionCount();
            rowCount += table.getRowCount();
            dataSizeByte += table.getDataSizeByte();
        }
    }

    public void refreshTablegroupIndex() {
        tablegroupIndex = new LinkedHashMap<>();
        tables.stream().filter(t -> Objects.nonNull(t.getTablegroupName()))
                .forEach(t -> tablegroupIndex.computeIfAbsent(t.getTablegroupName(), k -> new ArrayList<>()).add(t.key()));
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TableStats {
        private Long tableId;
        private String databaseName;
        private String tableName;
        private String tablegroupName;
        private long partitionCount;
        private long rowCount;
        private long dataSizeByte;
        private List<PartitionStats> partitions = new ArrayList<>();

        String key() {
            return databaseName + "." + tableName;
        }
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PartitionStats {
        private Long partitionId;
        private String partitionName;
        private String zone;
        private String svrIp;
        private Boolean leader;
        private long rowCount;
        private long dataSizeByte;
    }
}
