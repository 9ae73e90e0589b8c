package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;

import java.util.List;

public interface VariableAccessor {

    /** The global system variables of the tenant with the given names. */
    List<ObTenantVariable> showVariables(List<String> names);

    void setVariables(List<SetVariableInput> variables);

    /** Every global system variable of the tenant (SHOW GLOBAL VARIABLES). */
    List<ObTenantVariable> listVariables();
}
