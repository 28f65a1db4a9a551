// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.RedundantAuthTokenManager (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.util.DigestBuilder;

/** A token manager whose records are kept in a record store. */
public abstract class RedundantAuthTokenManager<R, B> implements AuthTokenManager<R, B, AuthTokenManager.Config> {

    private final AuthTokenManager.Context context;
    private final AuthTokenManager.Config config;
    private final AuthTokenRecordStore<R> authTokenRecordStore;
    private final boolean restore;

    protected RedundantAuthTokenManager(AuthTokenManager.Context context, AuthTokenManager.Config config,
                                        AuthTokenRecordStore<R> authTokenRecordStore, boolean restore) {
        this.context = context;
        this.config = config;
        this.authTokenRecordStore = authTokenRecordStore;
        this.restore = restore;
    }

    public AuthTokenManager.Context getContext() {
        return context;
    }

    protected abstract B builder(R authTokenRecord);

    protected abstract AuthTokenManager.TimeoutSettings getTimeoutSettings(R authTokenRecord);

    protected void customizeDigest(DigestBuilder digestBuilder, R authTokenRecord) {
    }

    public abstract static class Builder<R, B, M extends RedundantAuthTokenManager<R, B>, S extends Builder<R, B, M, S>> {
        protected abstract S doGetThis();

        protected abstract M build(AuthTokenManager.Context context, AuthTokenManager.Config config,
                                   AuthTokenRecordStore<R> authTokenRecordStore, boolean restore);
    }
}
