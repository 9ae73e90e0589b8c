/*
 * A server view model: the metadb row fields plus resource, performance, host, location and status
 * details that callers fill in. fromOverview copies only the row fields from an ObServerOverview,
 * and ServerMapper.serverToEntity maps the row fields back to an entity.
 */
package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Server {

    private Long id;
    private Long clusterId;
    private String zoneName;
    private String ip;
    private Integer port;
    private Integer sqlPort;
    /**
     * When left null, getAddress derives the value from ip and port instead.
     */
    private String address;
    private Long hostId;
    private ObServerStatus status;
    private Boolean withRootserver;
    /** full build version, e.g. 4.2.1.0-100000102023092807 */
    private String version;
    private ServerResourceStats stats;
    private PerformanceStats performanceStats;
    private ObArbitrationStatus arbitrationStatus;
    private String idcName;
    private String regionName;
    private String hostTypeName;
    private HostStatus hostStatus;
    private String operatingSystemVersion;
    private String onlineCpuCoreRange;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;

    /** "ip:port", the form root servers are keyed by. */
    public String getAddress() {
        return address != null ? address : ip + ":" + port;
    }

    /**
     * Copies ten row fields; address, stats, performance, arbitration, host, region, idc and
     * status-analysis fields stay null, and a null overview throws NullPointerException.
     */
    public static Server fromOverview(ObServerOverview overview) {
        Server server = new Server();
        server.setId(overview.getId());
        server.setClusterId(overview.getClusterId());
        server.setZoneName(overview.getZoneName());
        server.setIp(overview.getIp());
        server.setPort(overview.getPort());
        server.setSqlPort(overview.getSqlPort());
        server.setHostId(overview.getHostId());
        server.setStatus(overview.getStatus());
        server.setWithRootserver(overview.getWithRootserver());
        server.setVersion(overview.getVersion());
        return server;
    }
}
