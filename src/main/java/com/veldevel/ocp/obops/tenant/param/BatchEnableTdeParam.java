/*
 * Asks to enable transparent data encryption for several tenants at once, with one secret type and
 * one KMS setting shared by all of them.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.obops.tenant.model.KmsTdeInfo;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchEnableTdeParam {

    private List<Long> tenantIdList;
    private String tdeSecretType;
    private KmsTdeInfo kmsInfo;
}
