// Stand-in for the host platform's com.garvozo.ignition.common.auth.web.WebAuthUserContext (not in the repository).
package com.garvozo.ignition.common.auth.web;

public class WebAuthUserContext {
}
