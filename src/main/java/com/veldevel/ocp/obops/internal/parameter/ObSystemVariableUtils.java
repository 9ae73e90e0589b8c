package com.veldevel.ocp.obops.internal.parameter;

public final class ObSystemVariableUtils {

    private ObSystemVariableUtils() {
    }

    /** Hidden (internal) variables start with an underscore. */
    public static boolean isHiddenVariable(String name) {
        return name != null && name.startsWith("_");
    }
}
