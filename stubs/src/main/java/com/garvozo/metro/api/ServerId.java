// Stand-in for the host platform's com.garvozo.metro.api.ServerId (not in the repository).
package com.garvozo.metro.api;

public class ServerId {

    private final String serverName;

    public ServerId(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
