/*
 * Maps a tenant row of ob_tenant that the platform writes: ids and name, mode, status, role,
 * standby and arbitration settings, load type, zone deployment, service name, zones and locality,
 * flags, and audit times. The cluster and the primary tenant are lazy links to other rows, and
 * getClusterId reads the id through the cluster link. Zones are kept as one ';'-joined string,
 * which getZoneList and setZoneList turn into and from a list.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@NoArgsConstructor
@Entity
@Table(name = "ob_tenant")
public class ObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * The tenant id inside the ob cluster; negative while the tenant is still being created.
     */
    private Long obTenantId;

    @Enumerated(EnumType.STRING)
    private TenantMode mode;

    @Enumerated(EnumType.STRING)
    private TenantStatus status;

    /**
     * New instances start as PRIMARY. When Hibernate loads a row, the column value replaces this
     * default, even when it is null.
     */
    @Enumerated(EnumType.STRING)
    private TenantRole role = TenantRole.PRIMARY;

    @Enumerated(EnumType.STRING)
    private LogTransportMode logTransportMode;

    @Enumerated(EnumType.STRING)
    private TenantArbitrationStatus arbitrationStatus;

    @Enumerated(EnumType.STRING)
    private LoadType loadType;

    @Enumerated(EnumType.STRING)
    private ZoneDeployMode zoneDeployMode;

    @Enumerated(EnumType.STRING)
    private ServiceNameStatus serviceNameStatus;

    private String serviceName;

    private String primaryZone;

    /**
     * Zone names joined by ';', e.g. "z1;z2".
     */
    @Column(name = "zone_list")
    private String zoneListStr;

    @Column(columnDefinition = "TEXT")
    private String locality;

    private Boolean locked;

    private Boolean readonly;

    private String description;

    private String creator;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cluster_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObClusterEntity obCluster;

    /**
     * Points to another ob_tenant row through primary_tenant_id. It is excluded from toString,
     * equals and hashCode, which would otherwise follow it and load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "primary_tenant_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObTenantEntity primaryTenant;

    public Long getClusterId() {
        // Null when no cluster is linked; otherwise the id comes from the lazy cluster.
        return obCluster == null ? null : obCluster.getId();
    }

    public List<String> getZoneList() {
        // Always returns a new mutable list: null or empty gives an empty list, and z1;z2 gives
        // [z1, z2]. String.split drops trailing empty parts, so z1; gives [z1], but ;z1 keeps a
        // leading empty name.
        return StringUtils.isEmpty(zoneListStr) ? new ArrayList<>()
            : new ArrayList<>(Arrays.asList(zoneListStr.split(";")));
    }

    public void setZoneList(List<String> zoneList) {
        // A null list clears the column. An empty list writes an empty string, which getZoneList
        // reads back as an empty list.
        this.zoneListStr = zoneList == null ? null : String.join(";", zoneList);
    }

    public boolean hasValidServiceName() {
        // Needs both a non-empty name and the VALID status; a name whose status is anything else,
        // or null, counts as not valid.
        return StringUtils.isNotEmpty(serviceName) && serviceNameStatus == ServiceNameStatus.VALID;
    }
}
