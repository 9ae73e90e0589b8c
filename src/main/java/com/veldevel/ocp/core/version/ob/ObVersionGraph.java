package com.veldevel.ocp.core.version.ob;

import java.util.List;

/**
 * Versions and the direct upgrades between them.
 */
public interface ObVersionGraph<T> {

    /**
     * The versions of a shortest upgrade path, both ends included; empty when either version is
     * unknown or no path exists.
     */
    List<T> findShortestUpgradePath(String fromVersion, String toVersion);
}
