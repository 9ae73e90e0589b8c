package com.veldevel.ocp.core.metadb.repo.mc.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Multi-cluster record of a proxy cluster (of some platform cluster) serving an ob cluster.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "mc_ob_link")
public class McObLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long ocpClusterId;
    private Long obproxyClusterId;
    private String obproxyClusterName;
    private String obClusterName;
    private Long obClusterId;
}
