// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.GatewayInterface (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

/** The designer's session with its gateway. */
public class GatewayInterface {
    private volatile String cookie;

    /** The session cookie of the designer's gateway session; null before a session exists. */
    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
