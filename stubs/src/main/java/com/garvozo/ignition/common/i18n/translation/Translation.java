// Stand-in for the host platform's com.garvozo.ignition.common.i18n.translation.Translation (not in the repository).
package com.garvozo.ignition.common.i18n.translation;

public class Translation {
}
