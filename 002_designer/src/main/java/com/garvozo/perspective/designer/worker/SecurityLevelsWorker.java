/*
 * Fetches every available security level over the module RPC on a SwingWorker background thread
 * and converts the JSON entries into a set of configs. The set is then handed to the given
 * consumer from done. The consumer is not called when the fetch fails.
 */
package com.garvozo.perspective.designer.worker;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModuleRpc;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.swing.SwingWorker;

public class SecurityLevelsWorker extends SwingWorker<ImmutableCollection<SecurityLevelConfig>, Object> {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("SecurityLevelsWorker");

    private final PerspectiveModuleRpc rpc;
    private final Consumer<ImmutableCollection<SecurityLevelConfig>> consumer;

    public SecurityLevelsWorker(@Nonnull PerspectiveModuleRpc rpc, @Nonnull Consumer<ImmutableCollection<SecurityLevelConfig>> consumer) {
        this.rpc = rpc;
        this.consumer = consumer;
    }

    @Override
    protected ImmutableCollection<SecurityLevelConfig> doInBackground() {
        // Each JSON entry is parsed with SecurityLevelConfig.fromJson and added to an immutable
        // set, so equal configs appear once. The combiner, used only when partial results are
        // merged, builds both builders into a fresh one.
        return rpc.getAllAvailableSecurityLevels()
                .stream()
                .map(SecurityLevelConfig::fromJson)
                .collect(ImmutableSet::<SecurityLevelConfig>builder, ImmutableSet.Builder::add, (builderA, builderB) -> ImmutableSet
                        .<SecurityLevelConfig>builder()
                        .addAll(builderA.build())
                        .addAll(builderB.build()))
                .build();
    }

    @Override
    protected void done() {
        try {
            // get rethrows any background failure, so the consumer runs only on success. Such
            // failures, and any exception thrown by the consumer itself, are logged rather than
            // propagated.
            consumer.accept(get());
        } catch (Exception e) {
            LOG.error("Unable to get the Security Levels", e);
        }
    }

}
