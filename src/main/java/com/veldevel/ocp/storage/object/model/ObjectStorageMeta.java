/*
 * Plain metadata row for one stored object, built through the Lombok builder: id, bucket, object
 * name, size, checksum and creation time.
 */
package com.veldevel.ocp.storage.object.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored object: bucket, name, size and checksum.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageMeta {

    private Long id;
    private String bucketName;
    private String name;
    private Long size;
    private String checksum;
    private OffsetDateTime createTime;
}
