/*
 * JPA entity for a proxy cluster: its work mode, its install and run settings, timestamps that
 * Hibernate fills on insert and update, and the eagerly loaded set of its proxy servers.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Set;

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
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {

    /**
     * Equality and hash code use this id alone, so two unsaved instances, both holding a null id,
     * compare equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private ObproxyWorkMode workMode;

    /**
     * The lowest version among the cluster's proxies.
     */
    private String minVersion;

    private String installPath;

    private String runPath;

    private String runUser;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * Inverse side of the mapping: ObproxyServerEntity.obproxyCluster owns the obproxy_cluster_id
     * column, so adding a server here without setting its cluster stores no link. Left out of
     * toString because servers point back to the cluster.
     */
    @OneToMany(mappedBy = "obproxyCluster", fetch = FetchType.EAGER)
    @ToString.Exclude
    private Set<ObproxyServerEntity> servers;

    /**
     * True when servers is null, as on a new instance, or when it holds no element.
     */
    public boolean isEmptyCluster() {
        return servers == null || servers.isEmpty();
    }
}
