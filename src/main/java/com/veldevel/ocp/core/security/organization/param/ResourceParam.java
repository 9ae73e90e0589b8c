/*
 * Carries the resource type, resource id and creator id that OrganizationService.addResource turns
 * into a binding row; Lombok supplies accessors and the builder.
 */
package com.veldevel.ocp.core.security.organization.param;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceParam {

    private ResourceType resourceType;

    private Long resourceId;

    private Long creatorId;
}
