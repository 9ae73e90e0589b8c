package com.veldevel.ocp.service.odpclient.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A new proxyro password that the proxies must use to log in to the named ob clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProxyroPasswdParam {

    private List<String> clusterNameList;
    private String newPassword;
}
