/*
 * Manages project-scoped auth tokens on top of the redundant token manager base, adding three
 * project-specific pieces to it. Each token's timeout comes from the offline-mode token expiry
 * setting of the project named in the record. The project name is also mixed into each record's
 * digest. Instances are made only through the nested builder, which the static builder() method
 * returns and whose build hook forwards its four values to the constructor.
 */
package com.garvozo.perspective.gateway.auth.token;

import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecordStore;
import com.garvozo.ignition.gateway.auth.token.ImmutableTimeoutSettings;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.RedundantAuthTokenManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveProject;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class PerspectiveAuthTokenManager extends RedundantAuthTokenManager<ProjectAuthTokenRecord, ProjectAuthTokenRecord.Builder> {


    public PerspectiveAuthTokenManager(AuthTokenManager.Context context, AuthTokenManager.Config config, AuthTokenRecordStore<ProjectAuthTokenRecord> authTokenRecordStore, boolean restore) {
        super(context, config, authTokenRecordStore, restore);
    }

    /**
     * Fixed label that identifies this manager's token type to the base class.
     */
    protected String getTypeMetricName() {
        return "perspective";
    }

    @Override
    protected ProjectAuthTokenRecord.Builder builder(ProjectAuthTokenRecord authTokenRecord) {
        return ProjectAuthTokenRecord.builder(authTokenRecord);
    }

    @Override
    protected AuthTokenManager.TimeoutSettings getTimeoutSettings(ProjectAuthTokenRecord authTokenRecord) {
        // The project is looked up on every call, so a change to the project's expiry setting
        // takes effect the next time settings are asked for.
        GatewayContext gatewayContext = getContext().getGatewayContext();

        String projectName = authTokenRecord.getProject();
        // A record whose project is missing from the project cache makes this throw
        // NoSuchElementException rather than fall back to a default timeout.
        PerspectiveProject project = GatewayHook.get(gatewayContext)
                .getContext()
                .getProjectCache()
                .get(projectName)
                .orElseThrow(() -> new NoSuchElementException(String.format("Project '%s' does not exist", projectName)));
        
        int expirationDays = project.projectConfig.offlineModeConfig.getTokenExpiryDays();
        // Converts the day count to minutes, e.g. 30 days gives 43200 minutes, and 0 days gives 0.
        // An int day count cannot overflow the long result.
        long expirationMinutes = TimeUnit.DAYS.toMinutes(expirationDays);
        return new ImmutableTimeoutSettings(0L, expirationMinutes);
    }

    @Override
    protected void customizeDigest(DigestBuilder digestBuilder, ProjectAuthTokenRecord authTokenRecord) {
        // The project name is fed in before the base fields, so two records that differ only in
        // project produce different digests.
        digestBuilder.update(authTokenRecord.getProject());

        super.customizeDigest(digestBuilder, authTokenRecord);
    }


    public static class Builder extends RedundantAuthTokenManager.Builder<ProjectAuthTokenRecord, ProjectAuthTokenRecord.Builder, PerspectiveAuthTokenManager, PerspectiveAuthTokenManager.Builder> {

        /**
         * Private, so callers must go through the static builder() method.
         */
        private Builder() {
        }

        @Override
        protected PerspectiveAuthTokenManager.Builder doGetThis() {
            return this;
        }

        @Override
        protected PerspectiveAuthTokenManager build(AuthTokenManager.Context context, AuthTokenManager.Config config, AuthTokenRecordStore<ProjectAuthTokenRecord> authTokenRecordStore, boolean restore) {
            return new PerspectiveAuthTokenManager(
                context,
                config,
                authTokenRecordStore,
                restore
            );
        }
    }

    public static PerspectiveAuthTokenManager.Builder builder() {
        return new PerspectiveAuthTokenManager.Builder();
    }
}
