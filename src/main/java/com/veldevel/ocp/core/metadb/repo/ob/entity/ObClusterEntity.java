/*
 * A JPA entity for table ob_cluster: a cluster's identity, enum states, version and startup
 * settings, with links to its VPC, arbitration service and certificate group and the inverse side
 * of its zones, servers and tenants. Startup parameters pass through a JSON converter; attributes
 * and rootserver data are kept as raw text. Before each insert or update, a VPC reference without
 * an id is dropped, and getServiceName builds the host-service name from the name and ob cluster
 * id.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Convert;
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
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Distinct from id, the platform's own key; getServiceName combines it with name.
     */
    private Long obClusterId;

    /**
     * Each enum here is stored by constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterType type;

    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    @Enumerated(EnumType.STRING)
    private ObSyncStatus syncStatus;

    @Enumerated(EnumType.STRING)
    private ObCompactionStatus compactionStatus;

    @Enumerated(EnumType.STRING)
    private ObClusterOrigin origin;

    @Enumerated(EnumType.STRING)
    private LoadType loadType;

    @Enumerated(EnumType.STRING)
    private ClusterMode clusterMode;

    private String obVersion;

    private Long snapshotId;

    private Long groupId;

    private Long credentialId;

    private Long logServiceClusterId;

    private String creator;

    private OffsetDateTime obStartTime;

    /**
     * Converted to JSON text by JsonConverters.StringMap; a null map stays a null column.
     */
    @Convert(converter = JsonConverters.StringMap.class)
    @Column(columnDefinition = "TEXT")
    private Map<String, String> startupParameters;

    @Column(columnDefinition = "TEXT")
    private String attributesJson;

    @Column(columnDefinition = "TEXT")
    private String rootserverJson;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * Eager by default for many-to-one; NotFound IGNORE makes a vpc_id with no matching row load
     * as null instead of failing, and no database foreign key is created.
     */
    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "vpc_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private VpcEntity vpc;

    /**
     * Lazy, so it loads only on first access, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "arbitration_service_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ArbitrationServiceEntity arbitrationService;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "certificate_group_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private CertificateGroupEntity certificateGroup;

    /**
     * Inverse side owned by the cluster field of ObZoneEntity; changing this list alone does not
     * update the zones.
     */
    @OneToMany(mappedBy = "cluster")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ObZoneEntity> zones;

    @OneToMany(mappedBy = "cluster")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ObServerEntity> servers;

    /**
     * Mapped by obCluster on ObTenantEntity; as with zones and servers, the tenant side holds the
     * join column.
     */
    @OneToMany(mappedBy = "obCluster")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ObTenantEntity> tenants;

    /**
     * The name under which the cluster is known as a host service: "name:obClusterId".
     */
    public String getServiceName() {
        // For name "c1" and obClusterId 5 this returns "c1:5"; a null part prints as "null".
        return name + ":" + obClusterId;
    }

    /**
     * A VPC given only as an empty reference (no id) means no VPC.
     */
    @PrePersist
    @PreUpdate
    void dropEmptyReferences() {
        // Without this, a VpcEntity with no id would be a transient reference, which Hibernate
        // refuses to flush; clearing it writes a null vpc_id.
        if (vpc != null && vpc.getId() == null) {
            vpc = null;
        }
    }
}
