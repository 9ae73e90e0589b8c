/*
 * Three states: no STANDBYRO user, or one with or without credential.
 */
package com.veldevel.ocp.obops.tenant.constants;

public enum StandbyROUserStatus {
    ABSENT_STANDBYRO_CREDENTIAL,
    EXISTS_STANDBYRO_CREDENTIAL,
    NO_STANDBYRO_USER;
}
