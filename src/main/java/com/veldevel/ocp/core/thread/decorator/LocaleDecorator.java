package com.veldevel.ocp.core.thread.decorator;

import java.util.concurrent.Callable;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Carries the locale of the submitting thread into a pool thread, so messages are localised the
 * same way there.
 */
public class LocaleDecorator {

    public <V> Callable<V> decorate(Callable<V> callable) {
        LocaleContext localeContext = LocaleContextHolder.getLocaleContext();
        return () -> {
            LocaleContext previous = LocaleContextHolder.getLocaleContext();
            LocaleContextHolder.setLocaleContext(localeContext);
            try {
                return callable.call();
            } finally {
                LocaleContextHolder.setLocaleContext(previous);
            }
        };
    }
}
