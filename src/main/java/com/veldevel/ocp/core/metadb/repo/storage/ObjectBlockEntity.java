package com.veldevel.ocp.core.metadb.repo.storage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A piece of a stored object's content; an object's pieces in seq order make its content.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "storage_object_block")
public class ObjectBlockEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long objectId;

    private Integer seq;

    @Column(columnDefinition = "LONGBLOB")
    private byte[] data;
}
