/*
 * KMS providers; getValue returns the constant's name, so NONE gives "NONE".
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum KmsProviderType {
    NONE;

    public String getValue() {
        return name();
    }
}
