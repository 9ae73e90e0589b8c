package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;

/**
 * Cluster and tenant parameters, one row per server (cluster) or per tenant (tenant).
 */
public interface ParameterOperator {

    List<ObParameter> listClusterParameters();

    List<ObParameter> getClusterParameter(String name);

    void setClusterParameter(String name, String value);

    /** The parameter of every tenant. */
    List<ObTenantParameter> listTenantParameters(String name);

    List<ObTenantParameter> listTenantParameters(Long obTenantId, String name);

    /** A hidden (underscore) parameter of every tenant. */
    List<ObTenantParameter> getHiddenTenantParameter(String name);

    void setTenantParameter(SetObParameter parameter);

    /** SET name = value SERVER = 'svrIp:svrPort': the value of one server only. */
    void setServerParameter(String name, String value, String svrIp, Integer svrPort);
}
