// Stand-in for the host platform's com.garvozo.ignition.common.i18n.translation.TranslationSettings (not in the repository).
package com.garvozo.ignition.common.i18n.translation;

/** How translation keys are matched: which differences (case, whitespace, markup tags, punctuation) are ignored. */
public class TranslationSettings {

    private final boolean caseInsensitive;
    private final boolean ignoreWhitespace;
    private final boolean ignoreTags;
    private final boolean ignorePunctuation;

    public TranslationSettings(boolean caseInsensitive, boolean ignoreWhitespace, boolean ignoreTags, boolean ignorePunctuation) {
        this.caseInsensitive = caseInsensitive;
        this.ignoreWhitespace = ignoreWhitespace;
        this.ignoreTags = ignoreTags;
        this.ignorePunctuation = ignorePunctuation;
    }

    public boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    public boolean getIgnoreWhitespace() {
        return ignoreWhitespace;
    }

    public boolean getIgnoreTags() {
        return ignoreTags;
    }

    public boolean getIgnorePunctuation() {
        return ignorePunctuation;
    }
}
