package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.metadb.repo.logservice.LogServiceClusterRepository;
import com.veldevel.ocp.logservice.model.LogServiceCluster;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The log service clusters known to the platform.
 */
@Service
public class LogServiceClusterService {

    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    /** null when there is no such cluster. */
    public LogServiceCluster getCluster(Long id) {
        return logServiceClusterRepository.findById(id)
                .map(e -> new LogServiceCluster(e.getId(), e.getName())).orElse(null);
    }
}
