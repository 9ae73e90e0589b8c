/*
 * Installs a package into the service's install path through the operation handler; the package
 * name comes from rpmName, which a subclass may override. Rollback depends on the stored status: a
 * service still CREATING is uninstalled. Any other service gets back the install package that
 * matches its recorded version and its host's architecture.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs the rpm RPM_NAME into the service's install path. Rollback: a service being created is
 * uninstalled again; otherwise (upgrade) the package of the version still recorded for it is put back.
 */
@Slf4j
public class InstallArbitrationRpmTask extends AbstractArbitrationTask {

    public InstallArbitrationRpmTask() {
        this("Install arbitration rpm");
    }

    /**
     * Lets a subclass set its own step name while keeping the same 3600 timeout.
     */
    protected InstallArbitrationRpmTask(String name) {
        super(name, 3600);
    }

    /**
     * The single-package form reads RPM_NAME. An override can choose a different package for each
     * service of a split step.
     */
    protected String rpmName(Context context) {
        return context.get(ContextKey.RPM_NAME);
    }

    @Override
    public Context run(Context context) {
        Beans.arbitrationOperationHandler().installArbitrationRpm(arbitrationId(context), rpmName(context));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        // A service being created has no former package, so the rollback removes the installation
        // entirely.
        if (entity.getStatus() == ArbitrationServiceStatus.CREATING) {
            Beans.arbitrationOperationHandler().uninstallArbitrationService(entity.getId());
            return context;
        }
        // The row still holds the version from before the upgrade. Its short version and build
        // number select "oceanbase" server install packages, and the first one built for the
        // host's architecture is chosen.
        ObVersion version = new ObVersion(entity.getVersion());
        SoftwarePackageMeta former = BeanUtils.getBean(SoftwarePackageService.class)
                .listPackage(FileType.OB_SERVER_INSTALL_PACKAGE, "oceanbase", version.getShortVersion(),
                        String.valueOf(version.getBuildNumber())).stream()
                .filter(p -> entity.getHost().getArchitecture().equals(p.getArchitecture()))
                .findFirst().orElse(null);
        // With no matching package the rollback only logs a warning and returns normally, so the
        // rollbacks of earlier steps still run.
        if (former == null) {
            log.warn("no package of version {} to reinstall for {}", entity.getVersion(), entity.getServiceName());
            return context;
        }
        Beans.arbitrationOperationHandler().installArbitrationRpm(entity.getId(), former.getFileName());
        return context;
    }
}
