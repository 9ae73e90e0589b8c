package com.veldevel.ocp.obops.cluster.model;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The busiest servers of a zone during its compaction, highest value first. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PerformanceTop {

    /** CPU usage in percent, by server. */
    private List<Item> cpu = new ArrayList<>();
    /** IO utilisation in percent, by server. */
    private List<Item> io = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private String server;
        private Double value;
    }
}
