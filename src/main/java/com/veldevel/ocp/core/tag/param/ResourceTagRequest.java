package com.veldevel.ocp.core.tag.param;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceTagRequest {

    private Long tagId;

    private TagResourceAction action;
}
