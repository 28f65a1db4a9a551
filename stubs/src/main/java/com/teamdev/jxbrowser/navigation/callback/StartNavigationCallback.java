// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.navigation.callback;

@FunctionalInterface
public interface StartNavigationCallback {
    Response on(Params params);

    final class Params {
        private final String url;
        private final boolean mainFrame;

        public Params(String url, boolean mainFrame) {
            this.url = url;
            this.mainFrame = mainFrame;
        }

        public String url() {
            return url;
        }

        public boolean isMainFrame() {
            return mainFrame;
        }
    }

    final class Response {
        private final boolean start;

        private Response(boolean start) {
            this.start = start;
        }

        public static Response start() {
            return new Response(true);
        }

        public static Response ignore() {
            return new Response(false);
        }
    }
}
