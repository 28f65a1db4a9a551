// Stand-in for the host platform's com.garvozo.ignition.common.i18n.LocaleUtils (not in the repository).
package com.garvozo.ignition.common.i18n;

import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Optional;

public class LocaleUtils {

    /** Parses "en-US" or "en_US" style locales; empty for blank or ill-formed text. */
    public static Optional<Locale> parseLocale(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        try {
            Locale locale = new Locale.Builder().setLanguageTag(text.trim().replace('_', '-')).build();
            return locale.getLanguage().isEmpty() ? Optional.empty() : Optional.of(locale);
        } catch (IllformedLocaleException e) {
            return Optional.empty();
        }
    }
}
