// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.AuthTokenManager (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

public interface AuthTokenManager<T0, T1, T2> {
}
