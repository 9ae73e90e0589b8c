package com.veldevel.ocp.common.util;

/**
 * The platform's string helpers: all of commons-lang3 StringUtils.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
