/*
 * Maps a row of ob_cluster_system_event_template, which pairs a module and an event name with the
 * i18n keys for its description and message template; only the keys are stored, not the texts.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster_system_event_template")
public class ObClusterSystemEventTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String module;

    private String event;

    private String descriptionI18nKey;

    private String messageTemplateI18nKey;
}
