package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Releases the hosts of HOST_IDS from the service (SERVICE_TYPE, SERVICE_NAME); a metadb step, so
 * it runs for skipped hosts as well.
 */
public class UnReserveHostTask implements Subtask {

    @Override
    public String getName() {
        return "Unreserve host";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        ReserveHostTask.unReserve(context);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ReserveHostTask.reserve(context);
        return context;
    }

    @Override
    public void cancel() {
    }
}
