package com.veldevel.ocp.bootstrap.core;

/**
 * What this start of the platform does to its metadb: a first install, or an upgrade from an older version.
 */
public enum Action {
    INSTALL,
    UPGRADE;
}
