/*
 * Holds a tenant's log backup destination in ob_tenant_log_backup_storage: the storage URL, the
 * storage type stored by constant name, the object storage secret and a list of advanced options.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_log_backup_storage")
public class ObTenantLogBackupStorageEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    @Column(columnDefinition = "TEXT")
    private String logBackupStorageUrl;

    @Enumerated(EnumType.STRING)
    private BackupStorageType storageType;

    /**
     * The secret object and the advanced config list each go through their named converter into
     * one TEXT column. Changing those DTO classes therefore changes what is written, and old rows
     * must still parse into the new classes.
     */
    @Convert(converter = JsonConverters.ObjectStorageSecretJson.class)
    @Column(columnDefinition = "TEXT")
    private ObjectStorageSecretDto objectStorageSecretDto;

    @Convert(converter = JsonConverters.AdvancedConfigListJson.class)
    @Column(columnDefinition = "TEXT")
    private List<BackupAdvancedConfigDto> advancedConfigList;
}
