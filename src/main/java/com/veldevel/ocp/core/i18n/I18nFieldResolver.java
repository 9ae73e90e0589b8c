package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Resolves i18n keys stored in metadb fields (descriptions, message templates) to their text.
 */
@Component
public class I18nFieldResolver {

    public String resolve(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        String text = I18nService.lookup(key);
        return text != null ? text : key;
    }
}
