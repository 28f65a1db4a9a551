// Stand-in for the host platform's com.garvozo.ignition.common.auth.web.WebAuthUser (not in the repository).
package com.garvozo.ignition.common.auth.web;

public class WebAuthUser {
}
