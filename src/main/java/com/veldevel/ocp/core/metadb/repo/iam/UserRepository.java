/*
 * Spring Data repository for UserEntity, adding a lookup by the unique username.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<UserEntity, Long> {

    Optional<UserEntity> findByUsername(String username);
}
