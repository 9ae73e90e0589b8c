/*
 * Input of importSrsInfo: observer paths, address and port, root sys password, tenant name and a
 * task token.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportSrsInfoRequest {

    private ObPath obPath;
    private String address;
    private Integer port;
    private String rootSysPassword;
    private String tenantName;
    private String taskToken;
}
