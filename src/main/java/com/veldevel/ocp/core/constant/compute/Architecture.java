package com.veldevel.ocp.core.constant.compute;

/**
 * CPU architectures of hosts; {@code toString()} gives the name the host reports (uname -m).
 */
public enum Architecture {
    X86_64("x86_64"),
    ARM("aarch64");

    private final String value;

    Architecture(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
