// Stand-in for the host platform's com.garvozo.ignition.common.i18n.LocaleComparator (not in the repository).
package com.garvozo.ignition.common.i18n;

public class LocaleComparator {
}
