/*
 * The package kinds that OS version detection tells apart.
 */
package com.veldevel.ocp.obops.operatingSystem.model;

public enum PackageOsDetectionTypeEnum {
    OB,
    OBPROXY;
}
