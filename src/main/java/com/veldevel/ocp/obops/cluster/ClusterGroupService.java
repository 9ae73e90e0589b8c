package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterGroupRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Groups of clusters sharing a name (a primary and its standbys). */
@Service
public class ClusterGroupService {

    @Autowired
    private ObClusterGroupRepository clusterGroupRepository;

    /** The group of that name, or null. */
    public ObClusterGroupEntity getByName(String name) {
        return clusterGroupRepository.findFirstByName(name).orElse(null);
    }

    /** Creates a group and returns its id. */
    public Long create(String name, String description) {
        return clusterGroupRepository.save(ObClusterGroupEntity.builder().name(name).description(description).build())
                .getId();
    }
}
