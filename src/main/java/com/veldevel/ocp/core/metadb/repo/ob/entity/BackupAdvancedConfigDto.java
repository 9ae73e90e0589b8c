package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One advanced storage setting (name and value) kept (as JSON) with a log backup storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAdvancedConfigDto {

    private String name;

    private String value;
}
