package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplaceServerParam {

    private Long hostId;
    private String packageOperatingSystem;
    private boolean skipHostOperation;
    @Builder.Default
    private ObStartupParameters startupParameters = ObStartupParameters.empty();
}
