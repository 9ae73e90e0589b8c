/*
 * Access key for OSS storage; getObjectStorageAccessKey copies all three fields into the general
 * key.
 */
package com.veldevel.ocp.backup.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OssAccessKey {

    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
}
