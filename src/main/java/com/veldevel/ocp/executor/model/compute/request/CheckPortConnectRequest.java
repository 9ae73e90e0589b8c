/*
 * Request for checkNetworkConnect; items starts as an empty mutable list so put can append, and
 * the ip-and-port constructor wraps the port in a mutable list, giving one item.
 */
package com.veldevel.ocp.executor.model.compute.request;

import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CheckPortConnectRequest {

    private List<CheckPortConnectItem> items = new ArrayList<>();

    public CheckPortConnectRequest(String ip, Integer port) {
        put(new CheckPortConnectItem(ip, new ArrayList<>(List.of(port))));
    }

    public void put(CheckPortConnectItem item) {
        items.add(item);
    }
}
