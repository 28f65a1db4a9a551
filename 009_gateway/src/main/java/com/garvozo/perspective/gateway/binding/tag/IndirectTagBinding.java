/*
 * Turns a tag path template with {name} placeholders into a concrete tag path, filling each
 * placeholder with the current value of a matching reference expression and handing the parsed
 * result to the DynamicTagBinding base. The constructor rejects templates with placeholders that
 * have no reference and drops references the template never uses. Reference value changes call
 * scheduleNow, which queues executeUpdate on the context executor. executeUpdate takes and clears
 * the values, substitutes and parses the path, then reports either the new path or an invalid-path
 * error. The state field keeps at most one update in flight and stops all work after shutdown.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;
import com.garvozo.perspective.gateway.driven.ExpressionDrivenStringValue;
import com.garvozo.perspective.gateway.driven.LockGuardedDrivenValueCollection;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class IndirectTagBinding extends DynamicTagBinding {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.IndirectTag");

    /**
     * Group 1 is the placeholder name and may use only letters, digits and underscores;
     * "Plant/{line}/Speed" yields "line", while "{a-b}" does not match and stays literal.
     */
    private static final Pattern REF_PATTERN = Pattern.compile("\\{([a-zA-Z0-9_]+)}");

    private final String indirectTagPath;
    private final ReferencesCollection referencesCollection;
    /**
     * Read and written only under this object's monitor, through synchronized methods and blocks,
     * which is also the lock shared with the reference values.
     */
    private State state = State.IDLE;

    IndirectTagBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull String indirectTagPath,
        boolean biDirectional,
        double fallbackDelay,
        boolean publishInitial,
        @Nonnull ImmutableMap<String, String> references,
        @Nonnull PerspectiveExpressionFactory exprFactory
    ) throws ConfigurationException {
        super(bindingContext, biDirectional, fallbackDelay, publishInitial);

        this.indirectTagPath = indirectTagPath;

        // A set, so a placeholder used twice in the path needs only one reference entry.
        final Set<String> pathReferences = new HashSet<>();
        final Matcher matcher = REF_PATTERN.matcher(indirectTagPath);
        while (matcher.find()) {
            pathReferences.add(matcher.group(1));
        }

        final Set<String> referenceKeys = references.keySet();

        // With path "{a}/{b}" and only key "a" declared, this difference is [b] and construction
        // fails.
        final Set<String> uncoveredPathReferences = Sets.difference(pathReferences, referenceKeys);
        if (!uncoveredPathReferences.isEmpty()) {
            throw new ConfigurationException(
                String.format(
                    "Missing references declaration for the following: %s",
                    Objects.toString(uncoveredPathReferences)
                )
            );
        }

        // Unused keys are only logged at debug level and are not an error.
        final Set<String> extraReferenceEntries = Sets.difference(referenceKeys, pathReferences);
        if (!extraReferenceEntries.isEmpty()) {
            log.debugf(
                "Ignoring the following extra references which do not exist in the path: %s",
                Objects.toString(extraReferenceEntries)
            );
        }

        // Passing this as the lock makes reference updates synchronize on the same monitor as
        // scheduleNow and the state checks, and each value change triggers scheduleNow.
        this.referencesCollection = new ReferencesCollection(
            this,
            references.entrySet().stream()
                .filter(entry -> !extraReferenceEntries.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
            exprFactory,
            this::scheduleNow
        );
    }

    // Reference keys appear in the configured path wrapped in curly braces, e.g. "someTag" as "{someTag}"
    @Nonnull
    private static String wrapInCurlies(@Nullable String s) {
        // A null argument becomes "{null}" through String.format.
        return String.format("{%s}", s);
    }

    // Replace all placeholders in the configured tag path with the resolved reference values
    @Nonnull
    private String resolveTagPath(@Nonnull Map<String, String> references) {
        // Each key's wrapped form is replaced everywhere it occurs; "Plant/{line}/Speed" with line
        // = "L2" becomes "Plant/L2/Speed".
        String resolvedTagPath = this.indirectTagPath;
        for (Map.Entry<String, String> reference : references.entrySet()) {
            resolvedTagPath = resolvedTagPath.replace(wrapInCurlies(reference.getKey()), reference.getValue());
        }
        return resolvedTagPath;
    }

    // Called after binding operations have been executed
    private synchronized void postExecute() {
        // Once shut down, the state stays SHUTDOWN so nothing is rescheduled.
        if (this.state == State.SHUTDOWN) {
            log.debug("Skipping post-execution: the binding is not running.");
        } else {
            this.state = State.IDLE;
            // Values that changed while this run was EXECUTING were ignored by scheduleNow, so
            // this dirty check picks them up and queues another run.
            if (this.referencesCollection.isDirty()) {
                this.scheduleNow();
            }
        }
    }

    private void executeUpdate() {
        Optional<Map<String, String>> references;
        // The state check and the snapshot of values happen under one lock, and parsing runs
        // outside it.
        synchronized (this) {
            if (this.state == State.SHUTDOWN) {
                log.debug("Skipping scheduled execution: the binding is not running.");
                return;
            }
            references = this.referencesCollection.getAndClear();
        }

        try {
            // If any reference had no value, the Optional is empty and null is passed to the
            // parser.
            String resolvedTagPath = references.map(this::resolveTagPath).orElse(null);
            TagPath parsedTagPath = TagPathParser.parse(resolvedTagPath);
            this.onTagPathChanged(parsedTagPath);
        } catch (IOException e) {
            log.debug("Unable to parse the tag path resolved from the emitted references", e);
            // A path that fails to parse is reported as a null value with quality
            // Error_InvalidPathSyntax.
            this.onError(new ImmutableQualifiedValue(null, QualityCode.Error_InvalidPathSyntax));
        } finally {
            // Runs even if parsing throws, so the state leaves EXECUTING; otherwise scheduleNow
            // would never submit again.
            this.postExecute();
        }

    }

    private synchronized void scheduleNow() {
        // Submits only when the references are ready, no run is in flight and the binding is not
        // shut down, so repeated value changes queue at most one update.
        if (this.referencesCollection.isReady() && this.state != State.EXECUTING && this.state != State.SHUTDOWN) {
            this.state = State.EXECUTING;
            this.bindingContext.getExecutorService().submit(this.bindingContext.mdcWrap(this::executeUpdate));
        }
    }

    @Override
    protected synchronized void onStartup() {
        // The base starts first, then the references, then a first update is attempted, which
        // submits only if the references are already ready.
        super.onStartup();
        this.referencesCollection.startup();
        this.scheduleNow();
    }

    @Override
    protected synchronized void onShutdown() {
        super.onShutdown();
        this.referencesCollection.shutdown();
        // Any update already queued sees SHUTDOWN in executeUpdate and returns without resolving
        // the path.
        this.state = State.SHUTDOWN;
    }

    private enum State {
        IDLE,
        EXECUTING,
        SHUTDOWN
    }

    /**
     * Holds one expression-driven string value per reference key, all synchronized on the lock
     * given to the constructor.
     */
    private class ReferencesCollection
        extends LockGuardedDrivenValueCollection<Map<String, String>, String, ExpressionDrivenStringValue> {

        private final Map<String, ExpressionDrivenStringValue> map = new HashMap<>();

        ReferencesCollection(
            @Nonnull Object lock,
            @Nonnull Map<String, String> references,
            @Nonnull PerspectiveExpressionFactory exprFactory,
            @Nonnull Runnable valueChangedCallback
        ) throws ConfigurationException {
            super(lock);
            for (Map.Entry<String, String> reference : references.entrySet()) {
                map.put(
                    reference.getKey(),
                    new Reference(
                        lock,
                        exprFactory.apply(bindingContext, reference.getValue()),
                        valueChangedCallback
                    )
                );
            }
        }

        @Nonnull
        @Override
        protected Collection<ExpressionDrivenStringValue> getCollection() {
            return this.map.values();
        }

        @Nonnull
        @Override
        protected Optional<Map<String, String>> getAndClearInternal() {
            // All or nothing: getAndClear is called on every entry, and if any returns empty the
            // whole result is empty. With keys a = "X" and b unset, a's value is still consumed
            // and nothing is returned.
            final Map<String, String> ret = new HashMap<>();
            boolean containsEmptyValue = false;
            for (Map.Entry<String, ExpressionDrivenStringValue> entry : this.map.entrySet()) {
                String key = entry.getKey();
                Optional<String> value = entry.getValue().getAndClear();
                if (value.isPresent()) {
                    ret.put(key, value.get());
                } else {
                    log.debugf("Unable to get value for reference key '%s': value is empty", key);
                    containsEmptyValue = true;
                }
            }
            if (containsEmptyValue) {
                return Optional.empty();
            }
            return Optional.of(ret);
        }

        /**
         * Adds nothing to ExpressionDrivenStringValue beyond passing the lock, expression and
         * callback through.
         */
        private class Reference extends ExpressionDrivenStringValue {
            Reference(
                @Nonnull Object lock,
                @Nonnull PerspectiveExpression expr,
                @Nonnull Runnable valueChangedCallback
            ) {
                super(lock, expr, valueChangedCallback);
            }
        }

    }

}
