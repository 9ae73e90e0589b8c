/*
 * Stairs handed to generateObIoBenchOutput with runPath and runUser, in the same IoBenchStair
 * shape getObIoBenchOutput returns.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.IoBenchStair;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenerateIoBenchOutputRequest {

    private String runPath;
    private String runUser;
    private List<IoBenchStair> ioBenchStairs;
}
