/*
 * Declares one query returning the upgrade version graph from a given ob version; it may throw
 * IOException, which callers must handle.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import java.io.IOException;

public interface ClusterUpgradeService {

    ObVersionGraph<ObUpgradeVersion> getObVersionUpgradeGraph(ObVersion obVersion) throws IOException;
}
