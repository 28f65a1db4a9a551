// Stand-in for the host platform's localization manager (not in the repository): the gateway's translations.
package com.garvozo.ignition.gateway.localization;

import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The gateway's translation package and the settings for matching translation keys. The stand-in host fills the
 * package from the project folder's {@code translations.json} at start ({@link #load}).
 */
public class LocalizationManager {

    private final TranslationPackage translations = new TranslationPackage();
    private volatile TranslationSettings settings = new TranslationSettings(false, false, false, false);

    /** All translations of the gateway. */
    public TranslationPackage loadFullPackage() {
        return translations;
    }

    /**
     * Adds the terms of a file, {@code {"<locale>": {"<key>": "<translation>"...}...}} (locales as language tags, such
     * as "de" or "fr-CA"); nothing when the file does not exist.
     */
    public void load(Path file) throws IOException {
        if (Files.exists(file)) {
            JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                .forEach(locale -> locale.getValue().getAsJsonObject().entrySet().forEach(term -> translations
                    .putTranslation(Locale.forLanguageTag(locale.getKey()), term.getKey(), term.getValue().getAsString())));
        }
    }

    public TranslationSettings getTranslationSettings() {
        return settings;
    }
}
