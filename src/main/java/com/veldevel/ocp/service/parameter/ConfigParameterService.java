/*
 * Removes the host agent config parameters stored for one service and logs how many rows went.
 */
package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.parameter.ConfigParameterRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Host agent config parameters kept per service.
 */
@Slf4j
@Service
public class ConfigParameterService {

    /**
     * Repository of the stored per-service config parameters.
     */
    @Autowired
    private ConfigParameterRepository configParameterRepository;

    public void deleteConfigParametersByServiceIdAndType(long serviceId, ServiceType serviceType) {
        // Deletes every row with this service id and type at once. No match deletes 0 and is only
        // logged, not treated as an error.
        int count = configParameterRepository.deleteByServiceIdAndServiceType(serviceId, serviceType);
        log.info("deleted {} config parameters of {} {}", count, serviceType, serviceId);
    }
}
