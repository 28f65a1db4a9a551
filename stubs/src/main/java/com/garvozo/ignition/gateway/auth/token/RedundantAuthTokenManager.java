// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.RedundantAuthTokenManager (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

public class RedundantAuthTokenManager<T0, T1> {
}
