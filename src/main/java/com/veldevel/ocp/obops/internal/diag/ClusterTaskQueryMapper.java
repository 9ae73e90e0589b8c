package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * Maps a cluster to task-tag queries by cluster id. An OPERATING cluster is running one of the
 * cluster, zone, server or JVM-dependent-service operations; the other in-operation statuses have
 * no task in this program.
 */
class ClusterTaskQueryMapper extends RuleBasedTaskQueryMapper<Cluster> {

    @Value
    static class ClusterTaskRule implements RuleBasedTaskQueryMapper.TaskQueryMapRule<Cluster> {

        ObClusterStatus status;
        List<ObOperationTaskType> taskList;

        @Override
        public boolean matches(Cluster cluster) {
            return cluster.getStatus() == status;
        }

        @Override
        public List<String> getTaskNameList() {
            return taskList.stream().map(ObOperationTaskType::getTaskName).collect(Collectors.toList());
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder, Cluster cluster) {
            builder.clusterId(cluster.getId());
        }
    }

    private static final ClusterTaskRule[] RULES = {
            new ClusterTaskRule(ObClusterStatus.OPERATING, Arrays.asList(ObOperationTaskType.values())),
    };

    ClusterTaskQueryMapper() {
        super(Arrays.asList(RULES));
    }
}
