// Stand-in for the host platform's com.garvozo.ignition.common.i18n.LocaleComparator (not in the repository).
package com.garvozo.ignition.common.i18n;

import java.util.Comparator;
import java.util.Locale;

/** Orders locales by their display name, then by language tag. */
public class LocaleComparator implements Comparator<Locale> {
    @Override
    public int compare(Locale a, Locale b) {
        int byName = a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
        return byName != 0 ? byName : a.toLanguageTag().compareTo(b.toLanguageTag());
    }
}
