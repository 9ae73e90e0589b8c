package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;

/**
 * Pushes settings to the running proxies that the platform connects through.
 */
public interface OdpClientOperationService {

    /** Every such proxy logs in to the named ob clusters with the new proxyro password. */
    void updateAllOcpProxroPasswd(UpdateProxyroPasswdParam param);
}
