// Stand-in for the host platform's com.garvozo.ignition.common.LocaleChangeEvent (not in the repository).
package com.garvozo.ignition.common;

public class LocaleChangeEvent {
}
