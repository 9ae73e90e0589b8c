/*
 * Result of checkNetworkConnect split into successList and failedList; JsonIgnore keeps the two
 * summary methods out of the JSON.
 */
package com.veldevel.ocp.executor.model.compute;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortConnectResult {

    private List<CheckPortConnectItem> successList;
    private List<CheckPortConnectItem> failedList;

    @JsonIgnore
    public boolean isAllConnectable() {
        // A null list counts as empty, so a result with neither list is both all and none
        // connectable.
        return failedList == null || failedList.isEmpty();
    }

    @JsonIgnore
    public boolean isAllNotConnectable() {
        return successList == null || successList.isEmpty();
    }
}
