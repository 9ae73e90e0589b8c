package com.veldevel.ocp.core.thread.decorator;

import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.util.function.Supplier;

/**
 * Carries the user of the submitting thread into a pool thread; the pool thread's own user is put
 * back afterwards.
 */
public class AuthDecorator {

    public <V> Supplier<V> decorate(Supplier<V> supplier) {
        String user = AuthenticationFacade.getThreadUser();
        return () -> {
            String previous = AuthenticationFacade.getThreadUser();
            AuthenticationFacade.setThreadUser(user);
            try {
                return supplier.get();
            } finally {
                AuthenticationFacade.setThreadUser(previous);
            }
        };
    }
}
