/*
 * Spring Data repository for CredentialEntity, with derived list lookups that each filter on the
 * target type plus cluster ids, cluster and tenant names, or the credential name.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CredentialRepository extends JpaRepository<CredentialEntity, Long> {

    List<CredentialEntity> findByTargetType(AccessTargetType targetType);

    List<CredentialEntity> findByTargetTypeAndClusterIdIn(AccessTargetType targetType, Collection<Long> clusterIds);

    List<CredentialEntity> findByTargetTypeAndClusterNameAndTenantName(AccessTargetType targetType, String clusterName,
            String tenantName);

    /**
     * Returns a list, since names are not declared unique.
     */
    List<CredentialEntity> findByTargetTypeAndName(AccessTargetType targetType, String name);
}
