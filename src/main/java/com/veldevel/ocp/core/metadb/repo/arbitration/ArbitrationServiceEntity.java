/*
 * Maps an arbitration service process: its address and ports, version, status, install and run
 * locations, startup parameters as a JSON map, and its priority within a group. It links to the
 * host it runs on, to its group, and to the ob clusters that point back to it through their
 * arbitrationService field. Equality and hash use the id alone, so two unsaved instances with null
 * ids compare equal.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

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
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "arbitration_service")
public class ArbitrationServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String svrIp;

    private Integer svrPort;

    private Integer monitorPort;

    /**
     * The full version, e.g. "4.2.1.0-100000012023".
     */
    private String version;

    @Enumerated(EnumType.STRING)
    private ArbitrationServiceStatus status;

    private String installPath;

    private String runPath;

    private String runUser;

    private String description;

    /**
     * The whole map is kept as JSON in one TEXT column through the shared string-map converter.
     */
    @Convert(converter = JsonConverters.StringMap.class)
    @Column(columnDefinition = "TEXT")
    private Map<String, String> startupParameters;

    /**
     * Order inside the group, 1 first.
     */
    private Integer priority;

    /**
     * Hibernate sets createTime at insert and updateTime at each update of the row.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * Many-to-one defaults to eager fetching, so the host is loaded with each service. No
     * foreign-key constraint is generated, so the schema does not stop host_id from naming a
     * missing host.
     */
    @ManyToOne
    @JoinColumn(name = "host_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    private HostEntity host;

    /**
     * Lazy, so reading the group outside an open persistence context can throw. It is left out of
     * toString so that printing a service never triggers that load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    private ArbitrationServiceGroupEntity arbitrationServiceGroup;

    /**
     * Inverse side only: edits to this list are not saved. The link is stored through each
     * cluster's arbitrationService field.
     */
    @OneToMany(mappedBy = "arbitrationService")
    @ToString.Exclude
    private List<ObClusterEntity> clusters;

    /**
     * "ip:port".
     */
    public String getServiceName() {
        // String concatenation turns a null part into the text null, so a service without a port
        // yields an address ending in ":null".
        return svrIp + ":" + svrPort;
    }
}
