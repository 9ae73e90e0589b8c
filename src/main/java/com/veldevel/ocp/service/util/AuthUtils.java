package com.veldevel.ocp.service.util;

import com.veldevel.ocp.core.security.AuthenticationFacade;

/**
 * Lets background work (schedulers, event handlers) act as a named user.
 */
public class AuthUtils {

    private AuthUtils() {}

    /**
     * The current thread works as this user from now on, until changed again.
     */
    public static void asUser(String username) {
        AuthenticationFacade.setThreadUser(username);
    }
}
