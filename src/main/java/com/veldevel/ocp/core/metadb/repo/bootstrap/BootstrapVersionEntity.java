package com.veldevel.ocp.core.metadb.repo.bootstrap;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform version that started on this metadb, recorded at its first start.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "bootstrap_version")
public class BootstrapVersionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String version;

    private OffsetDateTime startTime;
}
