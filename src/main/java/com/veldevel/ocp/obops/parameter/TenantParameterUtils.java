package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.obops.parameter.param.TenantParameterParam;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parameter maps in a task context are stored as a JSON object of name to value. */
public final class TenantParameterUtils {

    private TenantParameterUtils() {}

    public static String paramsToContextString(Map<String, String> params) {
        return JsonUtils.toJsonString(params == null ? new LinkedHashMap<>() : params);
    }

    public static String paramsToContextString(List<TenantParameterParam> params) {
        Map<String, String> map = new LinkedHashMap<>();
        if (params != null) {
            params.forEach(p -> map.put(p.getName(), p.getValue()));
        }
        return paramsToContextString(map);
    }
}
