package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The user on whose behalf the current thread works. There is no sign-in in this program: a thread
 * runs as the user set by AuthUtils.asUser (or carried over by AuthDecorator), else as the
 * configured default user. Id and organization come from the user table when the user has a row
 * there, else from the defaults in the settings.
 */
@Component
public class AuthenticationFacade {

    private static final ThreadLocal<String> THREAD_USER = new ThreadLocal<>();

    @Value("${ocp.security.default-user:admin}")
    private String defaultUser;

    @Value("${ocp.security.default-user-id:1}")
    private Long defaultUserId;

    @Value("${ocp.security.default-organization-id:10000000}")
    private Long defaultOrganizationId;

    @Value("${ocp.security.admin-users:admin,system}")
    private Set<String> adminUsers;

    @Autowired
    private UserRepository userRepository;

    public static String getThreadUser() {
        return THREAD_USER.get();
    }

    /**
     * A null name goes back to the default user.
     */
    public static void setThreadUser(String username) {
        if (username == null) {
            THREAD_USER.remove();
        } else {
            THREAD_USER.set(username);
        }
    }

    public String currentUserName() {
        String username = THREAD_USER.get();
        return username != null ? username : defaultUser;
    }

    public Long currentUserId() {
        return currentUser().map(UserEntity::getId).orElse(defaultUserId);
    }

    public Long currentOrganizationId() {
        return currentUser().map(UserEntity::getOrganizationId).orElse(defaultOrganizationId);
    }

    /**
     * Administrators may access every resource; other users only those of their organization.
     */
    public boolean isAdmin() {
        return adminUsers.contains(currentUserName());
    }

    private Optional<UserEntity> currentUser() {
        return userRepository.findByUsername(currentUserName());
    }
}
