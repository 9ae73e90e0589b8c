/*
 * Lombok data holder carrying only the process name to look processes up by.
 */
package com.veldevel.ocp.executor.model.process.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetProcessInfoRequest {

    private String processName;
}
