// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.UrlRequest (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net;

public final class UrlRequest {
    private final String url;

    public UrlRequest(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
