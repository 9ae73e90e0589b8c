/*
 * JPA entity for one proxy server: its host, address, SQL and exporter ports, version and status,
 * with a create time that Hibernate sets on insert. It owns the link to its proxy cluster.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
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
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;

@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {

    /**
     * Equality and hash code rest on this id alone.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private Integer exporterPort;

    private String version;

    private String status;

    @CreationTimestamp
    private OffsetDateTime createTime;

    /**
     * Owning side of the cluster's servers set, fetched lazily. Left out of toString, so printing
     * a server neither loads the cluster nor loops back through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "obproxy_cluster_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    private ObproxyClusterEntity obproxyCluster;
}
