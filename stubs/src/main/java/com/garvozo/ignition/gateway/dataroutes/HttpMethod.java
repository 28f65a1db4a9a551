// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.HttpMethod (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
}
