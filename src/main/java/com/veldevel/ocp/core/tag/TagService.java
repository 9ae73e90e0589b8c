/*
 * Reads and changes tag bindings of resources through two repositories. Lookups fetch mapping rows
 * by tag ids or resource ids and toModels joins them in memory with their tags, while doTag, unTag
 * and deleteAllByResourceIdAndType change mapping rows. doTag checks each tag exists before
 * binding it and skips bindings already present, so repeating a call with the same ids adds no
 * rows.
 */
package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tags and their bindings to resources (tables tag and tag_resource_mapping).
 */
@Service
public class TagService {

    @Autowired
    private TagRepository tagRepository;

    @Autowired
    private TagResourceMappingRepository mappingRepository;

    public List<TagResourceMapping> findTagMappingByTagIdsAndResourceType(List<Long> tagIds,
            TagResourceType resourceType) {
        // A null or empty id list returns at once, so the repository is never queried with an
        // empty IN list.
        if (CollectionUtils.isEmpty(tagIds)) {
            return Collections.emptyList();
        }
        return toModels(mappingRepository.findAllByTagIdInAndResourceType(tagIds, resourceType));
    }

    public List<TagResourceMapping> findTagMappingByResourceIdAndType(List<Long> resourceIds,
            TagResourceType resourceType) {
        if (CollectionUtils.isEmpty(resourceIds)) {
            return Collections.emptyList();
        }
        return toModels(mappingRepository.findAllByResourceIdInAndResourceType(resourceIds, resourceType));
    }

    /**
     * Binds the tags to the resource; a tag already bound stays as it is, an unknown tag fails.
     */
    @Transactional(rollbackFor = Exception.class)
    public void doTag(List<Long> tagIds, Long resourceId, TagResourceType resourceType) {
        for (Long tagId : tagIds) {
            // Checked per tag inside the transaction: an unknown id after some valid ones throws
            // NotFoundException and rolls back the bindings already saved in this call.
            if (!tagRepository.existsById(tagId)) {
                throw ExceptionUtils.newException(NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND,
                        "tag", tagId);
            }
            // An existing binding is skipped, leaving its one row and original create time as they
            // are.
            if (mappingRepository.existsByTagIdAndResourceIdAndResourceType(tagId, resourceId, resourceType)) {
                continue;
            }
            TagResourceMappingEntity entity = new TagResourceMappingEntity();
            entity.setTagId(tagId);
            entity.setResourceId(resourceId);
            entity.setResourceType(resourceType);
            entity.setCreateTime(OffsetDateTime.now());
            mappingRepository.save(entity);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void unTag(List<Long> tagIds, Long resourceId, TagResourceType resourceType) {
        // A null or empty list deletes nothing; otherwise only bindings of these tags to this one
        // resource are removed.
        if (CollectionUtils.isNotEmpty(tagIds)) {
            mappingRepository.deleteByTagIdInAndResourceIdAndResourceType(tagIds, resourceId, resourceType);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteAllByResourceIdAndType(Long resourceId, TagResourceType resourceType) {
        // Removes every tag binding of the resource, whatever the tag.
        mappingRepository.deleteByResourceIdAndResourceType(resourceId, resourceType);
    }

    private List<TagResourceMapping> toModels(List<TagResourceMappingEntity> entities) {
        // Each referenced tag is loaded once by distinct id and indexed by id, so toMap sees each
        // key once.
        Map<Long, Tag> tags = tagRepository
                .findAllById(entities.stream().map(TagResourceMappingEntity::getTagId).distinct().toList())
                .stream().map(t -> Tag.builder().id(t.getId()).key(t.getKey()).value(t.getValue()).build())
                .collect(Collectors.toMap(Tag::getId, Function.identity()));
        // Mappings whose tag row is not found are dropped instead of carrying a null tag; the rest
        // keep their input order.
        return entities.stream().filter(e -> tags.containsKey(e.getTagId()))
                .map(e -> TagResourceMapping.builder().id(e.getId()).resourceId(e.getResourceId())
                        .resourceType(e.getResourceType()).tag(tags.get(e.getTagId())).build())
                .collect(Collectors.toList());
    }
}
