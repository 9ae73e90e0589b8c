/*
 * JPA entity for the obproxy_ob_link table, with one row for each ob cluster a proxy cluster
 * serves.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A link between a proxy cluster and an ob cluster (by name and obClusterId) it serves.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "obproxy_ob_link")
public class ObLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String obClusterName;

    private Long obClusterId;

    @ManyToOne
    @JoinColumn(name = "obproxy_cluster_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObproxyClusterEntity obproxyCluster;
}
