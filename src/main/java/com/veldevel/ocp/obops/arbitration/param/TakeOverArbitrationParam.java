package com.veldevel.ocp.obops.arbitration.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An arbitration service already running on a host, to be managed from now on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TakeOverArbitrationParam {

    private Long hostId;
    private Integer svrPort;
    private Integer monitorPort;
    private String description;
}
