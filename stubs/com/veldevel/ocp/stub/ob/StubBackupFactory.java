// Stand-in for the managed ob cluster: hands out the backup operators (restore, on a cluster's sys
// tenant) and backup accessors (log archive and data backup, logged in to a tenant) over the
// in-memory cluster models; the bean name is the one the backup code looks up.
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("loginUserBackupObOperatorFactory")
public class StubBackupFactory implements BackupObOperatorFactory, BackupAccessorFactory {

    @Autowired
    private StubObClusters clusters;

    @Override
    public BackupObOperator createBackupObOperator(Long clusterId) {
        return new StubPhysicalBackupOperator(clusters.get(clusterId));
    }

    @Override
    public BackupObAccessor createBackupObAccessor(Long tenantId) {
        ObTenantEntity tenant = clusters.tenantEntity(tenantId);
        return new StubBackupAccessor(clusters.get(tenant.getClusterId()), tenant.getName());
    }
}
