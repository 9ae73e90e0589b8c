/*
 * Deletes one server by id; skipHostOperation is a primitive, so it is false unless set.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteObServerRequest {

    private Long serverId;
    private boolean skipHostOperation;
}
