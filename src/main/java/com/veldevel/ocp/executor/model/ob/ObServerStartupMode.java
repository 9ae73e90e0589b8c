/*
 * Startup mode passed to startObServerProcess; NORMAL is its only value.
 */
package com.veldevel.ocp.executor.model.ob;

public enum ObServerStartupMode {
    NORMAL;
}
