/*
 * Reads ob_server rows read-only. The cluster and zone ids are plain columns, and the zone is also
 * a lazy link to ObZoneOverview, so callers can get the zone name without going through the
 * writing entity.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import jakarta.persistence.Column;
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Immutable;

/**
 * Read-only flat view of an ob_server row, with its zone name.
 */
@Data
@Entity
@Immutable
@Table(name = "ob_server")
public class ObServerOverview {

    // same id mapping as the writing entity, so the shared table keeps its auto-increment id
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "cluster_id")
    private Long clusterId;

    @Column(name = "zone_id")
    private Long zoneId;

    private String ip;

    private Integer port;

    private Integer sqlPort;

    private Long hostId;

    @Enumerated(EnumType.STRING)
    private ObServerStatus status;

    private Boolean withRootserver;

    private String version;

    private String installPath;

    private String runPath;

    private String runUser;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    /**
     * zone_id is also mapped by zoneId, so this join column is marked not insertable and not
     * updatable; Hibernate accepts a column mapped twice only when one mapping is read-only. The
     * link is left out of toString, equals and hashCode so that those never load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "zone_id", insertable = false, updatable = false,
        foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObZoneOverview zone;

    public String getZoneName() {
        // Returns null when no zone is linked; otherwise it reads the lazy zone, which Hibernate
        // loads on first access.
        return zone == null ? null : zone.getName();
    }

    public String getAddress() {
        return ip + ":" + port;
    }
}
