/*
 * Declares tenant TDE management: paged listing of tenants' TDE info, enabling per tenant or in
 * batch as tasks, the list of encryption algorithms, and tablespace creation and listing.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.EncryptedTable;
import com.veldevel.ocp.obops.tenant.model.EncryptionAlgorithms;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TenantTdeService {

    /**
     * keyword narrows the cluster's tenants; Pageable gives page and sort.
     */
    Page<TenantTdeInfo> listTenantTdeInfos(Long clusterId, String keyword, Pageable pageable);

    TaskInstance enableTde(Long tenantId, EnableTdeParam param);

    /**
     * A batch yields one TaskInstance, not one per tenant.
     */
    TaskInstance batchEnableTde(BatchEnableTdeParam param);

    EncryptionAlgorithms listAllEncryptionAlgorithms();

    /**
     * Returns the created Tablespace directly, not a task.
     */
    Tablespace createTablespace(Long tenantId, CreateTablespaceParam param);

    Page<Tablespace> listEncryptedTablespace(Long tenantId, Pageable pageable);

    Page<EncryptedTable> listEncryptedTables(Long tenantId, String tablespace, Pageable pageable);
}
