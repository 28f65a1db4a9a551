// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyPressed;

@FunctionalInterface
public interface PressKeyCallback {
    Response on(Params params);

    final class Params {
        private final KeyPressed event;

        public Params(KeyPressed event) {
            this.event = event;
        }

        public KeyPressed event() {
            return event;
        }
    }

    /**
     * Only proceed() is offered here, while JxBrowser's PressKeyCallback.Response also has
     * suppress().
     */
    final class Response {
        private final boolean suppress;

        private Response(boolean suppress) {
            this.suppress = suppress;
        }

        public static Response proceed() {
            return new Response(false);
        }
    }
}
