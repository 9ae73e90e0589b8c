/*
 * One version paired with a primitive replaceBinary flag that defaults to false.
 */
package com.veldevel.ocp.obops.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeNode {

    private String version;
    private boolean replaceBinary;
}
