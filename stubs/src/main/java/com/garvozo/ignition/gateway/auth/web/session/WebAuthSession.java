// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.web.session.WebAuthSession (not in the repository).
package com.garvozo.ignition.gateway.auth.web.session;

public class WebAuthSession {
}
