package com.veldevel.ocp.obops.arbitration.model;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Arbitration services that stand in for each other, in priority order, with the rule for
 * replacing a failed one automatically.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationServiceGroup {

    private Long id;
    private String name;
    private Boolean autoReplace;
    private AutoReplaceStrategy autoReplaceStrategy;
    @Builder.Default
    private List<ArbitrationServiceInfo> arbitrationServices = new ArrayList<>();
    private String description;
    private OffsetDateTime updateTime;
}
