/*
 * Maps an observer row of ob_server that the platform writes: its address and ports, host, status,
 * rootserver flag, binary version, paths and run user. Hibernate sets the creation time on insert
 * and the update time on each write. The cluster and the zone are lazy many-to-one links joined on
 * cluster_id and zone_id. Two helpers derive the RPC address and a not-deleted check from the
 * fields.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String ip;

    /**
     * The RPC port of the observer.
     */
    private Integer port;

    private Integer sqlPort;

    private Long hostId;

    @Enumerated(EnumType.STRING)
    private ObServerStatus status;

    private Boolean withRootserver;

    /**
     * The build version of the observer binary.
     */
    private String version;

    private String installPath;

    private String runPath;

    private String runUser;

    private String creator;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * Left out of toString, equals and hashCode, so printing or comparing a server never loads the
     * lazy cluster. NO_CONSTRAINT tells schema generation not to create a foreign key for
     * cluster_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cluster_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObClusterEntity cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "zone_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObZoneEntity zone;

    /**
     * "ip:port" with the RPC port.
     */
    public String getAddress() {
        // Uses the RPC port, not sqlPort: ip h1 and port 1000 give h1:1000.
        return ip + ":" + port;
    }

    public boolean isNotDeleted() {
        // A null status counts as not deleted, since only the DELETED constant fails the check.
        return status != ObServerStatus.DELETED;
    }
}
