/*
 * Host lookups that combine metadb rows with agent queries. findHost maps a stored row to the
 * model, and validateUserExistsOnHosts checks each host first in the metadb and then through its
 * agent.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HostService {

    @Autowired
    private HostManager hostManager;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    public Host findHost(Long hostId) {
        return hostManager.toModel(hostManager.nullSafeGet(hostId));
    }

    /**
     * Asks each host's agent; the first host without the user fails with COMPUTE_HOST_USER_NOT_EXIST.
     */
    public void validateUserExistsOnHosts(List<Long> hostIds, String username) {
        for (Long hostId : hostIds) {
            // The row is loaded before the agent is asked, so an unknown host fails with not-found
            // first, and the error can name the host by its inner IP.
            HostEntity host = hostManager.nullSafeGet(hostId);
            UserInfo userInfo = remoteExecutorFactory.createAgentExecutor(hostId)
                    .userExists(new CheckUserExistsRequest(username));
            // A null exists flag counts as absent. The loop stops at the first failing host, so
            // later hosts are not queried.
            ExceptionUtils.require(Boolean.TRUE.equals(userInfo.getExists()), ErrorCodes.COMPUTE_HOST_USER_NOT_EXIST,
                    username, host.getInnerIpAddress());
        }
    }
}
