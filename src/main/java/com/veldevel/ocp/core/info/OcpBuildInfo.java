package com.veldevel.ocp.core.info;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Facts about this build of the platform.
 */
@Component
public class OcpBuildInfo {

    /** Edition of the ob server packages this build deploys: "ce" (community) or "" (enterprise). */
    @Value("${ocp.build.edition:}")
    private String edition;

    public String getEdition() {
        return edition;
    }
}
