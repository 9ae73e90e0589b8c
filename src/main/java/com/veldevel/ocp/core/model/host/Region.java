/*
 * A region by id, name and description, as a Lombok data class with a builder.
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
public class Region {

    private Long id;
    private String name;
    private String description;
}
