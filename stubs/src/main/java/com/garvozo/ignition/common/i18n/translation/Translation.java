// Stand-in for the host platform's com.garvozo.ignition.common.i18n.translation.Translation (not in the repository).
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;
import java.util.Map;

/** One translation key with its text in each locale. */
public class Translation {

    private final String key;
    private final Map<Locale, String> translations;

    public Translation(String key, Map<Locale, String> translations) {
        this.key = key;
        this.translations = Map.copyOf(translations);
    }

    /** The locale of this translation's text (the first one, when it holds texts of several locales). */
    public Locale getLocale() {
        return translations.keySet().stream().findFirst().orElse(null);
    }
}
