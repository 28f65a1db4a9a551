// Stand-in for the host platform's com.garvozo.ignition.gateway.http.HttpClientUtils (not in the repository).
package com.garvozo.ignition.gateway.http;

public class HttpClientUtils {
}
