/*
 * Holds one collation the cluster supports, with its id, its charset and whether it is the
 * default.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObCollation {

    private Long id;

    private String collation;

    private String charset;

    private Boolean isDefault;
}
