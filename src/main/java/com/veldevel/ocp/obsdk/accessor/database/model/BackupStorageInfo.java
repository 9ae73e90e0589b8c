package com.veldevel.ocp.obsdk.accessor.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A backup or log archive destination as the tenant has it set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageInfo {

    /** the location URI, e.g. oss://bucket/dir or file:///data/backup */
    private String path;

    private String endpoint;

    private String accessId;

    @ToString.Exclude
    private String accessKey;

    /** e.g. "1d", log archive only */
    private String pieceSwitchInterval;

    /** MANDATORY or OPTIONAL, log archive only */
    private String binding;
}
