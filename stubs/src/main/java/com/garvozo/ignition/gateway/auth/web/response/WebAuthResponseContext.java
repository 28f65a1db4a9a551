// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext (not in the repository).
package com.garvozo.ignition.gateway.auth.web.response;

public class WebAuthResponseContext {
}
