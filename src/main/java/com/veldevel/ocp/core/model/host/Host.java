/*
 * Full view of a managed host: its identity, address, platform, status, IDC and region, IO
 * benchmark results and hardware configuration, as a Lombok data class with a builder.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Host {

    private Long id;
    private String name;
    private String innerIpAddress;
    private String architecture;
    private String operatingSystem;
    private String operatingSystemVersion;
    private String typeName;
    private HostStatus status;
    /** 0 when the host has no IDC */
    private Long idcId;
    private String idcName;
    private String regionName;
    private Long vpcId;
    private List<IoBenchStair> ioPerformance;
    /**
     * The same hardware holder that HostOverview uses, so both views report CPU and memory alike.
     */
    private HardwareConfig hardwareConfig;
}
