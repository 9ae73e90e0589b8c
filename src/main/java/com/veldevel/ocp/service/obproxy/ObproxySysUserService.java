/*
 * Loads one user of a proxy cluster by cluster id and username and returns it with its stored
 * password decrypted. It fails with not-found when there is no such user.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxySysUserRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.obproxy.model.ObproxySysUser;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The users of the proxy clusters (table obproxy_sys_user).
 */
@Service
public class ObproxySysUserService {

    /**
     * Stored proxy users with their encrypted passwords.
     */
    @Autowired
    private ObproxySysUserRepository repository;

    /** Throws not-found when the proxy cluster has no such user. */
    public ObproxySysUser findObproxySysUser(Long obproxyClusterId, String username) {
        Optional<ObproxySysUserEntity> entity = repository.findByObproxyClusterIdAndUsername(obproxyClusterId, username);
        // The not-found message names the user as "clusterId:username", such as "3:root" for
        // cluster 3.
        ExceptionUtils.notFound(entity.isPresent(), ErrorCodes.COMMON_NOT_FOUND, "obproxy sys user",
                obproxyClusterId + ":" + username);
        // The stored value is decrypted with the caesarBase64 encryptor, so the returned model
        // carries the plain password.
        return new ObproxySysUser(obproxyClusterId, username,
                Encryptors.caesarBase64().decrypt(entity.get().getEncryptedPassword()));
    }
}
