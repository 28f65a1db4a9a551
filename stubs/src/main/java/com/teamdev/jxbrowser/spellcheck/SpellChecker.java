// Stand-in for JxBrowser's com.teamdev.jxbrowser.spellcheck.SpellChecker (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.spellcheck;

public final class SpellChecker {
    private boolean enabled = true;

    public void disable() {
        enabled = false;
    }
}
