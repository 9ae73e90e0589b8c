/*
 * Data holder for a VPC's id, name and description, filled by VpcService.toModel.
 */
package com.veldevel.ocp.compute.vpc.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Vpc {

    private Long id;
    private String name;
    private String description;
}
