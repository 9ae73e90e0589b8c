/*
 * Records the license imported for a cluster in ob_license_info: its type, the options it grants
 * and when it was imported.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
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
@Table(name = "ob_license_info")
public class ObLicenseInfoEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Plain id of the owning cluster; no entity relation is mapped, so nothing is loaded through
     * it.
     */
    private Long clusterId;

    /**
     * "Commercial" or another edition name.
     */
    private String licenseType;

    /**
     * The field is named options but lives in the column license_options; the named converter
     * turns the whole list into one TEXT value and back.
     */
    @Convert(converter = JsonConverters.LicenseOptionListJson.class)
    @Column(name = "license_options", columnDefinition = "TEXT")
    private List<ObLicenseOption> options;

    private OffsetDateTime importTime;
}
