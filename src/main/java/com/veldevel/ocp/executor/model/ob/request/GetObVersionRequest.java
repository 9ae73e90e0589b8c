/*
 * Install path, the only input of getObVersionFromCmdline.
 */
package com.veldevel.ocp.executor.model.ob.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetObVersionRequest {

    private String installPath;
}
