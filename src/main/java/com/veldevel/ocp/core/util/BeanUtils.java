/*
 * Keeps the application context that Spring passes to this component in a static field, so code
 * outside the container can look up beans and publish events through it.
 */
package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans and events, for code that is not itself a bean.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    /**
     * Set when Spring calls setApplicationContext; until then it is null, and every static method
     * below throws NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static void publishEvent(Object event) {
        context.publishEvent(event);
    }
}
