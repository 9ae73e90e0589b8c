// Stand-in for the running proxies (ODP) that the platform connects to ob clusters through: none
// runs here, so each push is recorded, and the proxyro password each proxy would now use is kept
// per ob cluster name.
package com.veldevel.ocp.stub.proxy;

import com.veldevel.ocp.service.odpclient.OdpClientOperationService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StubOdpClientOperationService implements OdpClientOperationService {

    private final Map<String, String> proxyroPasswords = new ConcurrentHashMap<>();
    private final List<UpdateProxyroPasswdParam> pushes = new CopyOnWriteArrayList<>();

    @Override
    public void updateAllOcpProxroPasswd(UpdateProxyroPasswdParam param) {
        pushes.add(param);
        param.getClusterNameList().forEach(name -> proxyroPasswords.put(name, param.getNewPassword()));
        log.info("proxies now log in to ob clusters {} with a new proxyro password", param.getClusterNameList());
    }

    /** The proxyro password the proxies use for the ob cluster; null when none was pushed. */
    public String getProxyroPassword(String clusterName) {
        return proxyroPasswords.get(clusterName);
    }

    public List<UpdateProxyroPasswdParam> getPushes() {
        return List.copyOf(pushes);
    }
}
