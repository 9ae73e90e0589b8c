/*
 * Paths that removeFiles deletes in one agent call.
 */
package com.veldevel.ocp.executor.model.file.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoveFilesRequest {

    private List<String> files;
}
