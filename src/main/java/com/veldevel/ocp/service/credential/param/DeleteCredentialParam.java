/*
 * The ids of credentials to delete in one batch.
 */
package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteCredentialParam {

    /**
     * A null list is treated as empty.
     */
    private List<Long> credentialIdList;
}
