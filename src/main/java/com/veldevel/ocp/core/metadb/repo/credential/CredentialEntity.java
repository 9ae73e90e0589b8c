package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A stored credential: what it gives access to, and its secret in encrypted form.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "iam_credential")
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    @Enumerated(EnumType.STRING)
    private AccessTargetType targetType;

    /** The target, as far as it applies to the type: cluster, tenant, user. */
    private Long clusterId;

    private String clusterName;

    private Long tenantId;

    private String tenantName;

    private String username;

    /**
     * The secret as encrypted text.
     */
    @Column(columnDefinition = "TEXT")
    private String secret;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
