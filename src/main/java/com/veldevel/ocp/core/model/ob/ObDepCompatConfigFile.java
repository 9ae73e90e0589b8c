package com.veldevel.ocp.core.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The deps_compat.yml of a server package: its version and the java dependency it needs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDepCompatConfigFile {

    private String version;
    private JavaDependency java;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class JavaDependency {
        private String jar;
    }
}
