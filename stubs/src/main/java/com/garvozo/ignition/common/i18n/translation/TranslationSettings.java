// Stand-in for the host platform's com.garvozo.ignition.common.i18n.translation.TranslationSettings (not in the repository).
package com.garvozo.ignition.common.i18n.translation;

public class TranslationSettings {
}
