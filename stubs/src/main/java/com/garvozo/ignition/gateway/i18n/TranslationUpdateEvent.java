// Stand-in for the host platform's com.garvozo.ignition.gateway.i18n.TranslationUpdateEvent (not in the repository).
package com.garvozo.ignition.gateway.i18n;

public class TranslationUpdateEvent {
}
