package com.veldevel.ocp.obops.common.model;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/** Result of a cluster pre-check: valid only if every item passed; messages are localized. */
@Data
public class ObClusterPreCheckResult {

    private boolean valid = true;
    private List<String> passedItems = new ArrayList<>();
    private List<String> failedItems = new ArrayList<>();

    public void put(boolean itemValid, String message) {
        if (itemValid) {
            passedItems.add(message);
        } else {
            failedItems.add(message);
            valid = false;
        }
    }
}
