// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.UrlRequest;

import java.util.List;
import java.util.Optional;

@FunctionalInterface
public interface BeforeStartTransactionCallback {
    Response on(Params params);

    final class Params {
        private final UrlRequest urlRequest;
        private final List<HttpHeader> httpHeaders;

        public Params(UrlRequest urlRequest, List<HttpHeader> httpHeaders) {
            this.urlRequest = urlRequest;
            this.httpHeaders = List.copyOf(httpHeaders);
        }

        public UrlRequest urlRequest() {
            return urlRequest;
        }

        public List<HttpHeader> httpHeaders() {
            return httpHeaders;
        }
    }

    final class Response {
        private final List<HttpHeader> httpHeaders;

        private Response(List<HttpHeader> httpHeaders) {
            this.httpHeaders = httpHeaders;
        }

        public static Response proceed() {
            return new Response(null);
        }

        public static Response override(List<HttpHeader> httpHeaders) {
            return new Response(List.copyOf(httpHeaders));
        }

        /**
         * The headers to send instead of the request's own, or empty to send those unchanged.
         */
        public Optional<List<HttpHeader>> httpHeaders() {
            return Optional.ofNullable(httpHeaders);
        }
    }
}
