/*
 * Finds the operating task, if any, of an arbitration service by passing it, together with an
 * ArbitrationServiceTaskQueryMapper instance, to the shared lookup in AbstractTaskFinder.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.query.AbstractTaskFinder;
import com.veldevel.ocp.service.task.query.TaskQueryMapper;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArbitrationServiceOperationTaskFinder extends AbstractTaskFinder {

    /**
     * One mapper instance is created with the finder and reused for every lookup.
     */
    private final TaskQueryMapper<ArbitrationServiceInfo> arbitrationServiceTaskQueryMapper =
        new ArbitrationServiceTaskQueryMapper();

    @Autowired
    public ArbitrationServiceOperationTaskFinder(TaskService taskService) {
        super(taskService);
    }

    /**
     * Find operation task of arbitration service.
     *
     * @param arbitrationService arbitration service
     * @return empty for no operation task
     */
    public Optional<Long> findOperatingTask(ArbitrationServiceInfo arbitrationService) {
        return findOperatingTask(arbitrationService, arbitrationServiceTaskQueryMapper);
    }

}
