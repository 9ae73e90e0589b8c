/*
 * Maps the ob_zone table as a JPA entity: a cluster's zone with its status, placement and package
 * fields. It holds a lazy many-to-one link to ObClusterEntity through cluster_id. It also holds
 * the inverse list of ObServerEntity rows that point back through their zone field. Lombok's
 * toString, equals and hashCode leave out both links, and Hibernate fills the two timestamps.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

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
@Table(name = "ob_zone")
public class ObZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private ObZoneStatus status;

    private Long idcId;

    private String architecture;

    private String packageOperatingSystem;

    private String creator;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * NO_CONSTRAINT stops schema generation from creating a database foreign key for cluster_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cluster_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObClusterEntity cluster;

    /**
     * The servers' zone field owns the join column, so changing only this list writes nothing to
     * the database.
     */
    @OneToMany(mappedBy = "zone")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ObServerEntity> servers;
}
