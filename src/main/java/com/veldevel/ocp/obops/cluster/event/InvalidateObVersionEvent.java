package com.veldevel.ocp.obops.cluster.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** A distributed event: every instance drops its cached ob version of the named clusters. */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class InvalidateObVersionEvent {

    private List<String> clusterNames = new ArrayList<>();

    public InvalidateObVersionEvent(String... clusterNames) {
        this.clusterNames = new ArrayList<>(Arrays.asList(clusterNames));
    }
}
