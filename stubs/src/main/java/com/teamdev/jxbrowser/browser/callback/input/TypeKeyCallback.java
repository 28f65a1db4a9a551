// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.input.TypeKeyCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyTyped;

@FunctionalInterface
public interface TypeKeyCallback {
    Response on(Params params);

    final class Params {
        private final KeyTyped event;

        public Params(KeyTyped event) {
            this.event = event;
        }

        public KeyTyped event() {
            return event;
        }
    }

    final class Response {
        private final boolean suppress;

        private Response(boolean suppress) {
            this.suppress = suppress;
        }

        public static Response proceed() {
            return new Response(false);
        }

        public static Response suppress() {
            return new Response(true);
        }
    }
}
