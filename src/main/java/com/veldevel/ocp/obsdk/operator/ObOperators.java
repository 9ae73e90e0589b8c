package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

/**
 * Builds an operator from explicit connect properties, for clusters not (yet) in the metadb.
 */
public final class ObOperators {

    private ObOperators() {
    }

    public static ObOperator newObOperator(ConnectProperties connectProperties) {
        return BeanUtils.getBean(Provider.class).newObOperator(connectProperties);
    }

    /**
     * The bean that builds operators from connect properties.
     */
    public interface Provider {

        ObOperator newObOperator(ConnectProperties connectProperties);
    }
}
