/*
 * Deletes the metadb row of the server named by SERVER_ID or by the branch's SERVER_IDS element;
 * rollback leaves it as it is.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

/**
 * Removes the row of the deleted server from the metadb.
 */
public class DeleteObServerInfoTask extends AbstractServerTask {

    public DeleteObServerInfoTask() {
        super("Delete observer info", 60);
    }

    @Override
    public Context run(Context context) {
        Long serverId = ContextUtils.getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        ObServerRepository repository = BeanUtils.getBean(ObServerRepository.class);
        // The existence check turns a rerun into a no-op once the row is gone.
        if (repository.existsById(serverId)) {
            repository.deleteById(serverId);
        }
        return context;
    }
}
