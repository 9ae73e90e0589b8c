package com.veldevel.ocp.obops.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A distributed event: a tenant was renamed; instances drop what they cached under the old name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantRenamedDistributedEvent {

    private Long tenantId;
    private String oldName;
}
