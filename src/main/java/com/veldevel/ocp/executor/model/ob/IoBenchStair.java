/*
 * One row shared by getObIoBenchOutput results and generateObIoBenchOutput requests: mode,
 * sizeBytes, latencyUs and iops.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IoBenchStair {

    /** READ or WRITE */
    private String mode;
    private Long sizeBytes;
    private Long latencyUs;
    private Long iops;
}
