// Stand-in for the host platform's com.garvozo.ignition.common.i18n.translation.TranslationPackage (not in the repository).
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Translations of keys, per locale; a key without a translation stands for itself. */
public class TranslationPackage {

    private final Map<Locale, Map<String, String>> translations = new ConcurrentHashMap<>();

    public void putTranslation(Locale locale, String key, String translation) {
        translations.computeIfAbsent(locale, l -> new ConcurrentHashMap<>()).put(key, translation);
    }

    /** Every translation: one per key and locale. */
    public java.util.Collection<Translation> getAllTranslations() {
        java.util.List<Translation> all = new java.util.ArrayList<>();
        translations.forEach((locale, texts) -> texts.forEach((key, text) ->
            all.add(new Translation(key, Map.of(locale, text)))));
        return all;
    }

    /** The translation for the locale, else for its language alone, else the key. */
    public String translate(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        Map<String, String> exact = translations.get(locale);
        if (exact != null && exact.containsKey(key)) {
            return exact.get(key);
        }
        Map<String, String> language = translations.get(new Locale(locale.getLanguage()));
        if (language != null && language.containsKey(key)) {
            return language.get(key);
        }
        return key;
    }
}
