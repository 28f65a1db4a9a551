// Stand-in for the host platform's com.garvozo.ignition.common.gateway.HttpURL (not in the repository).
package com.garvozo.ignition.common.gateway;

/** A gateway's web address: host, HTTP and HTTPS ports, and which of the two is in use. */
public class HttpURL {
    private final String address;
    private final int httpPort;
    private final int httpsPort;
    private final boolean ssl;

    public HttpURL(String address, int httpPort, int httpsPort, boolean ssl) {
        this.address = address;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.ssl = ssl;
    }

    public String getAddress() {
        return address;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getProtocol() {
        return ssl ? "https" : "http";
    }

    public int getPort() {
        return ssl ? httpsPort : httpPort;
    }

    /** The root URL, e.g. "http://localhost:8088" (no trailing slash). */
    @Override
    public String toString() {
        return getProtocol() + "://" + address + ":" + getPort();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpURL && address.equals(((HttpURL) o).address) && httpPort == ((HttpURL) o).httpPort
            && httpsPort == ((HttpURL) o).httpsPort && ssl == ((HttpURL) o).ssl;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(address, httpPort, httpsPort, ssl);
    }
}
