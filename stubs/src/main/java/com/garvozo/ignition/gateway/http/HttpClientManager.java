// Stand-in for the host platform's HTTP client manager (not in the repository).
package com.garvozo.ignition.gateway.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Hands out the gateway's shared HTTP client.
 */
public class HttpClientManager {

    private final HttpClient httpClient = HttpClients.createSystem();

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
