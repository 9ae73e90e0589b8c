/*
 * Install path given to cleanArbitrationFiles; it is the only field, so it alone locates what is
 * removed.
 */
package com.veldevel.ocp.executor.model.arbitration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanArbitrationFilesRequest {

    private String installPath;
}
