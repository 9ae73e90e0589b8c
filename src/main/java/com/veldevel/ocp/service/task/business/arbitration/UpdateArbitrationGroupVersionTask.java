/*
 * Sets the version of the group ARBITRATION_SERVICE_GROUP_ID to the target version. Before
 * writing, it saves the old version in the context so that rollback can write it back. Both run
 * and rollback reload the group by id and save it through the group repository.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * The group ARBITRATION_SERVICE_GROUP_ID takes TARGET_ARBITRATION_VERSION; rollback restores its version.
 */
public class UpdateArbitrationGroupVersionTask extends AbstractArbitrationTask {

    /**
     * This plain context key is written only by run, so its presence tells rollback that run at
     * least read the group.
     */
    private static final String FORMER_GROUP_VERSION = "ARBITRATION_FORMER_GROUP_VERSION";

    public UpdateArbitrationGroupVersionTask() {
        super("Update arbitration group version", 60);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceGroupEntity group = group(context);
        // The old version is stored before the change. If the save below fails, rollback just
        // writes the unchanged version back again.
        context.put(FORMER_GROUP_VERSION, group.getVersion());
        group.setVersion(context.get(ContextKey.TARGET_ARBITRATION_VERSION));
        Beans.arbitrationServiceGroupRepository().save(group);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // A null value means run never read the group, so there is nothing to restore and no
        // lookup is made.
        if (context.get(FORMER_GROUP_VERSION) != null) {
            ArbitrationServiceGroupEntity group = group(context);
            group.setVersion(context.get(FORMER_GROUP_VERSION));
            Beans.arbitrationServiceGroupRepository().save(group);
        }
        return context;
    }

    private static ArbitrationServiceGroupEntity group(Context context) {
        ArbitrationServiceGroupRepository repository = Beans.arbitrationServiceGroupRepository();
        // A group id whose row no longer exists fails with NotFoundException rather than returning
        // null.
        Long groupId = context.getLong(ContextKey.ARBITRATION_SERVICE_GROUP_ID);
        return repository.findById(groupId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        ArbitrationServiceGroupEntity.class, groupId));
    }
}
