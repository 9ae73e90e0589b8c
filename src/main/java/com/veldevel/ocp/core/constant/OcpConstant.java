package com.veldevel.ocp.core.constant;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Platform-wide constants.
 */
public final class OcpConstant {

    /** Id of the built-in admin, the creator of records made by the platform itself. */
    public static final Long ADMIN_ROLE_ID = 100L;

    /** Tenant names the ob cluster reserves from 4.2.1 on. */
    public static final List<String> INVALID_TENANT_NAMES_AFTER421 = List.of("all", "all_user", "all_meta");

    private static final Pattern BATCH_SEPARATOR = Pattern.compile("[,\\s]");

    /** True for a name filter that lists several names, separated by commas or whitespace. */
    public static final Predicate<String> IS_BATCH_QUERY =
            text -> text != null && BATCH_SEPARATOR.matcher(text.trim()).find();

    private OcpConstant() {
    }
}
