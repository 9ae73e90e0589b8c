/*
 * Settings for external audit storage: a logstore name and an index name, both as strings.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalStorageConfig {

    private String logstore;
    private String index;
}
