package com.veldevel.ocp.obops.cluster.model;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The system event modules of a cluster and the events of each, for filtering. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSystemEventMeta {

    private List<Module> modules = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Module {
        private String name;
        private List<String> events = new ArrayList<>();
    }
}
