// Stand-in for the host platform's com.garvozo.ignition.common.i18n.LocaleUtils (not in the repository).
package com.garvozo.ignition.common.i18n;

public class LocaleUtils {
}
