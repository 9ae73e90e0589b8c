/*
 * Result of getObIoBenchOutput: a list holding one IoBenchStair per entry.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IoBenchOutput {

    private List<IoBenchStair> stairs;
}
