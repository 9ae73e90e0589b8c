package com.veldevel.ocp.obsdk.accessor.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The external KMS a tenant's transparent encryption uses, kept as JSON in the tenant parameter
 * external_kms_info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalKmsInfo {

    private String kmsHost;

    private String accessKeyId;

    private String tdeCmkId;
}
