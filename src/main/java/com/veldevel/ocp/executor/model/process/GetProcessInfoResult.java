/*
 * Lombok data holder wrapping a list of ProcessInfo entries; the builder leaves the list null when
 * it is not set.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetProcessInfoResult {

    private List<ProcessInfo> processInfoList;
}
