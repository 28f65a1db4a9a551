// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.util.AuthUtil (not in the repository).
package com.garvozo.ignition.gateway.auth.util;

public class AuthUtil {
}
