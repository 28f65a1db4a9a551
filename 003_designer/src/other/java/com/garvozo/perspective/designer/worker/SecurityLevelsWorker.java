/*
 * Loads every available security level over the module RPC on a background thread and gives the
 * result to a consumer. doInBackground converts each JSON entry with SecurityLevelConfig.fromJson
 * and gathers the results into an immutable set, so equal levels appear once. done, which
 * SwingWorker runs on the event dispatch thread, passes that set to the consumer. A SwingWorker
 * runs only once, so each load needs a new instance.
 */
package com.garvozo.perspective.designer.worker;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;

import java.util.function.Consumer;

import javax.swing.SwingWorker;

import org.jspecify.annotations.NonNull;

public class SecurityLevelsWorker extends SwingWorker<ImmutableCollection<SecurityLevelConfig>, Object> {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("SecurityLevelsWorker");
    private final PerspectiveModuleRpc rpc;
    private final Consumer<ImmutableCollection<SecurityLevelConfig>> consumer;

    public SecurityLevelsWorker(
        @NonNull PerspectiveModuleRpc rpc,
        @NonNull Consumer<ImmutableCollection<SecurityLevelConfig>> consumer
    ) {
        this.rpc = rpc;
        this.consumer = consumer;
    }

    @Override
    protected ImmutableCollection<SecurityLevelConfig> doInBackground() {
        return rpc.getAllAvailableSecurityLevels().stream()
            .map(SecurityLevelConfig::fromJson)
            .collect(
                ImmutableSet::builder,
                ImmutableSet.Builder::add,
                (builderA, builderB) -> ImmutableSet.builder().addAll(builderA.build()).addAll(builderB.build())
            )
            .build();
    }

    @Override
    protected void done() {
        try {
            // get rethrows a failure from doInBackground, so on error the consumer is never called
            // and the exception is only logged.
            consumer.accept(get());
        } catch (Exception e) {
            LOG.error("Unable to get the Security Levels", e);
        }
    }
}
