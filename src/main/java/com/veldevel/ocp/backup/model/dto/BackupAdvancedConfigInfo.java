/*
 * One named backup destination option with its list of values, as carried in a storage's
 * advancedConfigList.
 */
package com.veldevel.ocp.backup.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup destination option, e.g. delete_mode=[delete].
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAdvancedConfigInfo {

    private String name;
    private List<String> values;
}
