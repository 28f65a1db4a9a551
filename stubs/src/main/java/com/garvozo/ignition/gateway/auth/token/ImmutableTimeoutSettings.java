// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.ImmutableTimeoutSettings (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

public class ImmutableTimeoutSettings implements AuthTokenManager.TimeoutSettings {

    private final long idleTimeoutMinutes;
    private final long expirationMinutes;

    public ImmutableTimeoutSettings(long idleTimeoutMinutes, long expirationMinutes) {
        this.idleTimeoutMinutes = idleTimeoutMinutes;
        this.expirationMinutes = expirationMinutes;
    }

}
