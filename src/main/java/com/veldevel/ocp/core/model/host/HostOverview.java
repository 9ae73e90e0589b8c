/*
 * Reduced host view for listings. Compared with Host, it drops architecture, operating system, the
 * IDC and VPC ids and IO performance.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostOverview {

    private Long id;
    private String name;
    private String innerIpAddress;
    private String typeName;
    private HostStatus status;
    private String operatingSystemVersion;
    private String idcName;
    private String regionName;
    private HardwareConfig hardwareConfig;
}
