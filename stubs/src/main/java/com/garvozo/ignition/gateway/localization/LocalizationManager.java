// Stand-in for the host platform's localization manager (not in the repository): the gateway's translations.
package com.garvozo.ignition.gateway.localization;

import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;

/** The gateway's translation package and the settings for matching translation keys. */
public class LocalizationManager {

    private final TranslationPackage translations = new TranslationPackage();
    private volatile TranslationSettings settings = new TranslationSettings(false, false, false, false);

    /** All translations of the gateway. */
    public TranslationPackage loadFullPackage() {
        return translations;
    }

    public TranslationSettings getTranslationSettings() {
        return settings;
    }

    public void setTranslationSettings(TranslationSettings settings) {
        this.settings = settings;
    }
}
