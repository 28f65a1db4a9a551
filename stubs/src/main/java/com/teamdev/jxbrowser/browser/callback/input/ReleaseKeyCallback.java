// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.input.ReleaseKeyCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyReleased;

@FunctionalInterface
public interface ReleaseKeyCallback {
    Response on(Params params);

    final class Params {
        private final KeyReleased event;

        public Params(KeyReleased event) {
            this.event = event;
        }

        public KeyReleased event() {
            return event;
        }
    }

    /**
     * Only proceed() is offered here, while JxBrowser's ReleaseKeyCallback.Response also has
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
