// Stand-in for the host platform's com.garvozo.ignition.common.LocalizedMessageException (not in the repository).
package com.garvozo.ignition.common;

/** An exception whose message is the translation of a bundle key. */
public class LocalizedMessageException extends Exception {
    public LocalizedMessageException(String key, Object... args) {
        super(BundleUtil.i18n(key, args));
    }
}
