/*
 * An IDC with its description and the id and name of its region, as a Lombok data class.
 */
package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Idc {

    private Long id;
    private String name;
    private String description;
    private Long regionId;
    private String regionName;
}
