/*
 * Wraps another action so that it runs only when the session's current security levels satisfy the
 * configured permissions. Each runAction reads the session's web auth status afresh, so a change
 * in that status between runs changes the outcome. When access is denied, it serializes a
 * WebAuthDiagnostics of the permissions and status to JSON. It then throws ActionDeniedException
 * with that text instead of calling the delegate.
 */
package com.garvozo.perspective.gateway.action;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.Action;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.WebAuthDiagnostics;
import com.garvozo.perspective.gateway.api.WebAuthStatus;

import javax.annotation.Nonnull;

import org.python.core.PyObject;

public class SecuredAction extends ActionDecorator {

    private static final Gson GSON =
        PerspectiveModule.createPerspectiveCompatibleGson(builder ->
            builder
                .registerTypeAdapter(WebAuthStatus.class, new WebAuthStatus.GsonAdapter(true))
                .registerTypeAdapter(WebAuthDiagnostics.class, new WebAuthDiagnostics.GsonAdapter()));

    private final PerspectiveElement element;
    private final PermissionsConfig permissionsConfig;

    /**
     * The constructor is package-private and is called by ActionRegistryImpl.createAction for
     * non-designer sessions.
     */
    SecuredAction(
        @Nonnull Action delegate,
        @Nonnull PerspectiveElement element,
        @Nonnull PermissionsConfig permissionsConfig
    ) {
        super(delegate);

        this.element = element;
        this.permissionsConfig = permissionsConfig;
    }

    @Override
    public void runAction(PyObject event) {
        WebAuthStatus webAuthStatus = element.getSession().getWebAuthStatus();
        ImmutableSet<SecurityLevelConfig> currentSecurityLevels = webAuthStatus.getSecurityLevels();

        boolean isAuthorized = permissionsConfig.isAuthorized(currentSecurityLevels);

        if (isAuthorized) {
            super.runAction(event);
        } else {
            WebAuthDiagnostics webAuthDiagnostics = new WebAuthDiagnostics(permissionsConfig, webAuthStatus);
            // The diagnostic JSON goes into the exception message, so whoever catches it sees both
            // the required permissions and the session's auth status.
            String diagnosticInfo = GSON.toJson(webAuthDiagnostics, WebAuthDiagnostics.class);
            throw new ActionDeniedException(
                String.format("Unable to fire action: access is denied. Diagnostic Information: %s", diagnosticInfo)
            );
        }
    }
}
