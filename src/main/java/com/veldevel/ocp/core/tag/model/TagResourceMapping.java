package com.veldevel.ocp.core.tag.model;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TagResourceMapping {

    private Long id;

    private Long resourceId;

    private TagResourceType resourceType;

    private Tag tag;
}
