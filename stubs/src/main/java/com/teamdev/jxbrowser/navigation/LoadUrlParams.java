// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.LoadUrlParams (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.TextData;

import java.util.ArrayList;
import java.util.List;

public final class LoadUrlParams {
    private final String url;
    private final String postData;
    private final TextData uploadData;
    private final List<HttpHeader> extraHeaders;

    private LoadUrlParams(Builder builder) {
        this.url = builder.url;
        this.postData = builder.postData;
        this.uploadData = builder.uploadData;
        this.extraHeaders = List.copyOf(builder.extraHeaders);
    }

    public static Builder newBuilder(String url) {
        return new Builder(url);
    }

    public String url() {
        return url;
    }

    public TextData uploadData() {
        return uploadData;
    }

    public String postData() {
        return postData;
    }

    public static final class Builder {
        private final String url;
        private String postData;
        private TextData uploadData;
        private final List<HttpHeader> extraHeaders = new ArrayList<>();

        private Builder(String url) {
            this.url = url;
        }

        public Builder postData(String postData) {
            this.postData = postData;
            return this;
        }

        public Builder uploadData(TextData uploadData) {
            this.uploadData = uploadData;
            return this;
        }

        public Builder addExtraHeader(HttpHeader header) {
            extraHeaders.add(header);
            return this;
        }

        public LoadUrlParams build() {
            return new LoadUrlParams(this);
        }
    }
}
