package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;

import java.util.List;

/**
 * Parameters as the tenant sees them (its own tenant parameters and the cluster ones).
 */
public interface ParameterAccessor {

    List<ObParameter> getParameter(String name);

    /** SHOW PARAMETERS LIKE pattern ('%' and '_' as in SQL LIKE). */
    List<ObParameter> listParametersLike(String pattern);

    void setParameter(String name, String value);
}
