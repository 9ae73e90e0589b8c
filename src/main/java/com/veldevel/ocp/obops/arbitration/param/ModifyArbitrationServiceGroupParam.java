/*
 * Mirrors the fields of CreateArbitrationServiceGroupParam, for changing an existing group.
 */
package com.veldevel.ocp.obops.arbitration.param;

import com.veldevel.ocp.obops.arbitration.model.AutoReplaceStrategy;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyArbitrationServiceGroupParam {

    /** Null fields are left unchanged. */
    private String name;
    /**
     * Ordered like the create request's list, whose order gives members their priority.
     */
    private List<Long> arbitrationServiceIdList;
    private Boolean autoReplace;
    private AutoReplaceStrategy autoReplaceStrategy;
    private String description;
}
