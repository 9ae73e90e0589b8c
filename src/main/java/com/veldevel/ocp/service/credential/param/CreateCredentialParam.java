package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.credential.SlsSecret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A credential to store: the property of its target type is set. With validate the login is tried first.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateCredentialParam {

    private String name;
    private String description;
    private AccessTargetType targetType;
    private boolean validate;
    private ObJdbcCredentialProperty obJdbcCredentialProperty;
    private KeystoreCredentialProperty keystoreCredentialProperty;
    private KmsCredentialProperty kmsCredentialProperty;
    private SlsSecret slsSecret;
    private EsSecret esSecret;
    private ObjectStorageSecret objectStorageSecret;
}
