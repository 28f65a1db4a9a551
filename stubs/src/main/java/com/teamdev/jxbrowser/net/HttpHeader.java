// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.HttpHeader (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.net;

import java.util.Objects;

public final class HttpHeader {
    private final String name;
    private final String value;

    private HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static HttpHeader of(String name, String value) {
        return new HttpHeader(name, value);
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpHeader && Objects.equals(name, ((HttpHeader) o).name)
            && Objects.equals(value, ((HttpHeader) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
