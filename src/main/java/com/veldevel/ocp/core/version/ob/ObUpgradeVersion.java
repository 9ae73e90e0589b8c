package com.veldevel.ocp.core.version.ob;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One version of the upgrade dependency file (*_upgrade_dep.yml): the versions it can
 * be upgraded to directly, and whether reaching it needs its own binary (from every version, or
 * from those in whenComeFrom).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUpgradeVersion {

    private String version;
    @Builder.Default
    private List<String> canBeUpgradedTo = new ArrayList<>();
    private boolean deprecated;
    private boolean requireFromBinary;
    @Builder.Default
    private List<String> whenComeFrom = new ArrayList<>();
}
