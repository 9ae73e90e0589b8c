/*
 * Access key id, secret and region of an object storage, as a Lombok data class with a builder.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access key of an object storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageSecret {

    private String accessKeyId;
    private String accessKeySecret;
    private String region;
}
