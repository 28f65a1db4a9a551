/*
 * Pairs a locale with a map of terms; both are final and assigned only in the constructor.
 */
package com.garvozo.perspective.gateway.messages.json;

import java.util.Map;

public class TranslationTermsMessage {
    
    public static final transient String PROTOCOL = "update-translations";

    public final String locale;
    
    public final Map<String, String> terms;

    public TranslationTermsMessage(String locale, Map<String, String> terms) {
        this.locale = locale;
        // Keeps the caller's map reference itself.
        this.terms = terms;
    }
}
