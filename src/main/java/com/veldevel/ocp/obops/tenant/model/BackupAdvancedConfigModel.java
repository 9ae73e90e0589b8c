package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.BackupAdvancedConfigDto;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An extra storage setting, such as "addressing_model" with its values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAdvancedConfigModel {

    private String name;
    private List<String> values;

    /** Copies the stored settings field by field (by name, through JSON). */
    public static List<BackupAdvancedConfigModel> fromBackupAdvancedConfigDtos(List<BackupAdvancedConfigDto> dtos) {
        return dtos == null ? null
                : JsonUtils.fromJsonList(JsonUtils.toJsonString(dtos), BackupAdvancedConfigModel.class);
    }
}
