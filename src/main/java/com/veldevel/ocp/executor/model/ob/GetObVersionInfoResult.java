package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetObVersionInfoResult {

    /** the full version, "version-build" */
    private String obVersion;
    private String buildNumber;
    /** name of the package the binary was installed from */
    private String edition;
}
