package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes the startup options the new server started with (STARTUP_OPTION_STRING) into the cluster
 * as that server's parameters, so that they outlive its restart from the saved config. Options the
 * cluster doesn't know as settable parameters are left out.
 */
public class PersistObServerParamTask extends AbstractServerTask {

    public PersistObServerParamTask() {
        super("Persist observer parameters", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ParameterOperator operator = Beans.userObOperatorFactory()
                .createParameterOperator(ServerTaskUtils.clusterId(context));
        Set<String> settable = operator.listClusterParameters().stream()
                .filter(p -> !"READONLY".equalsIgnoreCase(p.getEditLevel()))
                .map(ObParameter::getName).collect(Collectors.toSet());
        ObStartupParameters.fromContextString(context.get(ContextKey.STARTUP_OPTION_STRING)).toMap()
                .forEach((name, value) -> {
                    if (settable.contains(name)) {
                        operator.setServerParameter(name, value, server.getIp(), server.getPort());
                    }
                });
        return context;
    }
}
