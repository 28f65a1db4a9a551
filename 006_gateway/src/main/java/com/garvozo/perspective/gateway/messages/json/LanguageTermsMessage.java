/*
 * Pairs a language string with a string-to-string term map, both held in public final fields set
 * only by the constructor.
 */
package com.garvozo.perspective.gateway.messages.json;

import java.util.Map;

public class LanguageTermsMessage {

    public final String language;
    public final Map<String, String> terms;

    public LanguageTermsMessage(String language, Map<String, String> terms) {
        this.language = language;
        this.terms = terms;
    }
}
