/*
 * A JPA entity for table iam_user: a unique, required username, the owning organization's id, an
 * email and a creation time set on insert.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A platform user and the organization it belongs to.
 */
@Data
@Entity
@Table(name = "iam_user")
public class UserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    private String username;

    /**
     * A plain id with no mapped relation to an organization entity.
     */
    private Long organizationId;

    private String email;

    @CreationTimestamp
    private OffsetDateTime createTime;
}
