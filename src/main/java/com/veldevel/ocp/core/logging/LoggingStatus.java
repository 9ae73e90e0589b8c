/*
 * Lets an enum log through slf4j with a numbered prefix, using annotations that are read by
 * reflection on each call. log takes the level and format from the constant's Desc, while info and
 * warn take a format from the caller. write builds the prefix from Module and Desc, using 0 for
 * any missing number, and sends the line to the logger named after the declaring enum.
 */
package com.veldevel.ocp.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Numbered log statuses. An enum implementing it is marked with its {@link Module} number and each
 * constant with a {@link Desc}: its number, level and slf4j format. Log lines start with
 * "[module-num NAME]".
 */
public interface LoggingStatus {

    enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Module {
        int num();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Desc {
        int num();

        Level level() default Level.INFO;

        String format();
    }

    String name();

    /** Logs this status's own format at its level. */
    default void log(Object... args) {
        Desc desc = desc();
        Level level = desc == null ? Level.INFO : desc.level();
        // Without a Desc the line is logged at INFO and holds only the prefix, for example "[7-0
        // NAME] " for module 7.
        write(level, desc == null ? "" : desc.format(), args);
    }

    default void info(String format, Object... args) {
        write(Level.INFO, format, args);
    }

    default void warn(String format, Object... args) {
        write(Level.WARN, format, args);
    }

    private Desc desc() {
        try {
            // getField finds the enum constant as a public static field of the same name; an
            // implementer without such a field gets null through the caught exception.
            return type().getField(name()).getAnnotation(Desc.class);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private Class<?> type() {
        // getDeclaringClass is needed because a constant with a body is an anonymous subclass, and
        // that class carries neither the Module annotation nor the constant's field.
        return this instanceof Enum ? ((Enum<?>) this).getDeclaringClass() : getClass();
    }

    private void write(Level level, String format, Object... args) {
        Class<?> type = type();
        Module module = type.getAnnotation(Module.class);
        Desc desc = desc();
        // For example, Module 12 and a Desc with num 3 on constant START put "[12-3 START] " in
        // front of the format.
        String prefix = "[" + (module == null ? 0 : module.num()) + "-" + (desc == null ? 0 : desc.num())
                + " " + name() + "] ";
        Logger logger = LoggerFactory.getLogger(type);
        switch (level) {
            case DEBUG:
                logger.debug(prefix + format, args);
                break;
            case WARN:
                logger.warn(prefix + format, args);
                break;
            case ERROR:
                logger.error(prefix + format, args);
                break;
            // INFO, and any level not matched above, is logged here.
            default:
                logger.info(prefix + format, args);
        }
    }
}
