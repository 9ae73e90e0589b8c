/*
 * On cluster deletion, deletes the OB credentials attached to the deleted cluster's id. It skips
 * this when the event asks to retain cluster info, or when more than one cluster with the same
 * name is listed, because such clusters share credentials. Matching credentials are looked up once
 * and then deleted one by one through CredentialService.
 */
package com.veldevel.ocp.obops.internal.cluster.listener;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CredentialServiceListener {

    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private PropertyManager propertyManager;

    @EventListener
    public void onDeleteClusterEvent(DeleteClusterEvent event) {
        // This check comes first, so a retained cluster triggers no lookups at all.
        if (event.isRetainClusterInfo()) {
            log.info("Retain ob cluster info, just skip to remove credentials of it");
            return;
        }

        ObClusterEntity clusterEntity = event.getClusterEntity();

        // credentials are shared by clusters with the same name, keep them while another one remains
        List<ObClusterEntity> clusterEntities = clusterDaoManager.listClusters(clusterEntity.getName());
        // CollectionUtils.size returns 0 for a null list. A null, empty or single-entry result
        // therefore proceeds to deletion, while two or more same-name clusters stop it.
        if (CollectionUtils.size(clusterEntities) > 1) {
            log.info("There have {} clusters named {}, skip to delete credentials", clusterEntities.size(),
                    clusterEntity.getName());
            return;
        }

        log.info("Detect cluster been deleted, begin to delete credentials of this cluster, clusterId={}",
                clusterEntity.getId());
        // The query is limited to the OB target type and this single cluster id. Each returned
        // credential is deleted by its own id, in list order.
        List<Credential> credentials = credentialService.listCredentials(AccessTargetType.OB, Collections.singletonList(
                clusterEntity.getId()));
        credentials.forEach(credential -> credentialService.deleteCredential(credential.getId()));
        log.info("Delete credentials success, clusterId={}", clusterEntity.getId());
    }

}
