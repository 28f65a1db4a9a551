/*
 * Carries four boolean flags under the message type named by PROTOCOL. The flags are public fields
 * and are set together by the constructor.
 */
package com.garvozo.perspective.gateway.messages.json;

public class TranslationSettingsMessage {

    public static final String PROTOCOL = "update-translation-settings";

    public boolean ignoreCapitalization;

    public boolean ignoreWhitespace;

    public boolean ignoreMarkup;

    public boolean ignorePunctuation;

    /**
     * The arguments are assigned in declaration order, so swapping two booleans at a call site
     * still compiles.
     */
    public TranslationSettingsMessage(boolean ignoreCapitalization, boolean ignoreWhitespace, boolean ignoreMarkup, boolean ignorePunctuation) {
        this.ignoreCapitalization = ignoreCapitalization;
        this.ignoreWhitespace = ignoreWhitespace;
        this.ignoreMarkup = ignoreMarkup;
        this.ignorePunctuation = ignorePunctuation;
    }
}
