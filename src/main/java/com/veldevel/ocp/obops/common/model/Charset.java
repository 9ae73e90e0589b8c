/*
 * A charset record with Lombok getters, setters, builder and both constructors; maxLength,
 * defaultCollation and collations are plain values with no checks.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Charset {

    private String name;
    private String description;
    private Integer maxLength;
    private String defaultCollation;
    private List<String> collations;
}
