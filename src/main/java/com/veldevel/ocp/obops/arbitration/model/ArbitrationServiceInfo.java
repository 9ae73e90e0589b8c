/*
 * Lombok @Data view of one arbitration service. It combines its stored fields, its group
 * membership (groupId, groupName, priority), the clusters it serves and an operating task id, with
 * getters, setters, equals and hashCode generated.
 */
package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * An arbitration service (an observer in arbitration mode) with the clusters it serves.
 */
@Data
public class ArbitrationServiceInfo {

    private Long id;
    private ArbitrationServiceStatus status;
    /** Full version (with build). */
    private String version;
    private String svrIp;
    private Integer svrPort;
    /**
     * Separate from svrPort; ArbitrationVersionUtils.isMonitorPortSupported tells which versions
     * accept it.
     */
    private Integer monitorPort;
    private Long hostId;
    private String architecture;
    private String installPath;
    private String runPath;
    private String runUser;
    private String description;
    private ObStartupParameters startupParameters;
    private Long groupId;
    private String groupName;
    /** Order in its group; lower first. */
    private Integer priority;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    /**
     * Starts as an empty list, so callers can add clusters without a null check; tags has no
     * default and stays null until set.
     */
    private List<RelatedCluster> clusters = new ArrayList<>();
    private List<Tag> tags;
    /**
     * Id of a task instance operating on the service; it stays null until set.
     */
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;
}
