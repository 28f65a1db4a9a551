// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRoutes (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.util.LoggerEx;

/** The routes that hand out and check project auth tokens. */
public abstract class ProjectAuthTokenRoutes {

    protected abstract LoggerEx getLog();

    protected abstract AuthTokenManager<ProjectAuthTokenRecord, ?, ?> getAuthTokenManager();
}
