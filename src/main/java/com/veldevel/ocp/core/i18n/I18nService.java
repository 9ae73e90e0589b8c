package com.veldevel.ocp.core.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Localizes messages: error codes with their arguments, and plain keys looked up in
 * i18n/messages.properties (falling back to the error code of the same key, then to the key).
 */
@Service
public class I18nService {

    private static final String BUNDLE = "i18n.messages";

    public String i18n(String key, Object... args) {
        return localize(key, args);
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object... args) {
        return message(errorCode, args);
    }

    /** The message of an error code: its own English format, else its key's text. */
    public static String message(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        if (errorCode instanceof ErrorCodes) {
            return ((ErrorCodes) errorCode).getMessage(args);
        }
        return localize(errorCode.getKey(), args);
    }

    /** Text of a key: messages.properties, then an error code with that key or name, then the key. */
    public static String localize(String key, Object... args) {
        if (key == null) {
            return null;
        }
        String text = lookup(key);
        if (text != null) {
            return format(text, args);
        }
        for (ErrorCodes code : ErrorCodes.values()) {
            if (code.getKey().equals(key) || code.name().equals(key)) {
                return code.getMessage(args);
            }
        }
        return key;
    }

    static String lookup(String key) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * MessageFormat with plain argument text (no number grouping, classes by simple name);
     * placeholders without an argument are dropped.
     */
    public static String format(String pattern, Object... args) {
        Object[] plain = args == null ? new Object[0] : Arrays.stream(args).map(I18nService::plain).toArray();
        String text = new MessageFormat(pattern, Locale.ROOT).format(plain);
        return text.replaceAll("\\s*\\{\\d+}", "").trim();
    }

    private static Object plain(Object arg) {
        if (arg == null) {
            return "null";
        }
        if (arg instanceof Class) {
            return ((Class<?>) arg).getSimpleName();
        }
        if (arg instanceof Object[]) {
            return Arrays.toString((Object[]) arg);
        }
        return arg.toString();
    }
}
