/*
 * Stores a cluster's JVM environment settings in ob_jvm_env_config: which services they apply to,
 * a memory cap in GiB and a Java home path.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_jvm_env_config")
public class ObJvmEnvConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    /**
     * The named converter turns the list of service types into text stored in one TEXT column, so
     * SQL cannot query it element by element.
     */
    @Convert(converter = JsonConverters.JvmEnvServiceListJson.class)
    @Column(columnDefinition = "TEXT")
    private List<JvmEnvServiceType> jvmEnvServices;

    private Integer maxJvmMemoryGib;

    private String javaHomePath;
}
