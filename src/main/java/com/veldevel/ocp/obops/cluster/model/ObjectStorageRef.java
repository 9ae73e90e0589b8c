/*
 * Names an object storage location by a path plus a performance-parameters string; unknown JSON
 * properties are ignored when it is read.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageRef {

    private String path;
    private String performanceParams;
}
