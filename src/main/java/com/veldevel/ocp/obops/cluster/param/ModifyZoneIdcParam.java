/*
 * Moves the named zones to one IDC by id; zoneName holds a list of names.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyZoneIdcParam {

    private Long idcId;
    private List<String> zoneName;
}
