package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An SCN with the time it stands for.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScnWithTimestamp {

    private Long scn;

    private Long timestampUsec;
}
