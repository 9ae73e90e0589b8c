/*
 * Each public check runs validateCommon first and then adds its own rules. Start also needs a
 * non-blank javaHomePath plus the services and memory check, and modify needs only the services
 * and memory check. Disable stops after the common check. A failed rule is reported as
 * COMMON_ILLEGAL_ARGUMENT with the offending field's name as the argument.
 */
package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/** Checks the request of the JVM dependency service operations before anything is looked up. */
public final class JvmEnvConfigValidator {

    private JvmEnvConfigValidator() {}

    public static void validateForStartService(JvmEnvConfigParam param) {
        validateCommon(param);
        // Blank values fail as well as null, so a path of only spaces is rejected.
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(param.getJavaHomePath()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "javaHomePath");
        validateServicesAndMemory(param);
    }

    public static void validateForModifyService(JvmEnvConfigParam param) {
        validateCommon(param);
        validateServicesAndMemory(param);
    }

    public static void validateForDisableService(JvmEnvConfigParam param) {
        validateCommon(param);
    }

    private static void validateCommon(JvmEnvConfigParam param) {
        // This null check comes first because the next line reads a field from param.
        ExceptionUtils.illegalArgs(param != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "param");
        ExceptionUtils.illegalArgs(param.getRestartMode() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "restartMode");
    }

    private static void validateServicesAndMemory(JvmEnvConfigParam param) {
        // A null or empty service list fails; duplicate services are not checked here.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(param.getJvmEnvServices()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "jvmEnvServices");
        // The memory must be non-null and above zero, so null, 0 and negative values all fail.
        ExceptionUtils.illegalArgs(param.getMaxJvmMemoryGiB() != null && param.getMaxJvmMemoryGiB() > 0,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "maxJvmMemoryGiB");
    }
}
