// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net.callback;

@FunctionalInterface
public interface VerifyCertificateCallback {
    Response on(Params params);

    final class Params {
        private final String host;

        public Params(String host) {
            this.host = host;
        }
    }

    final class Response {
        private final boolean valid;

        private Response(boolean valid) {
            this.valid = valid;
        }

        public static Response invalid() {
            return new Response(false);
        }
    }
}
