// Stand-in for the host platform's com.garvozo.ignition.gateway.web.session.WebUiSession (not in the repository).
package com.garvozo.ignition.gateway.web.session;

public class WebUiSession {
}
