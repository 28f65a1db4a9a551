/*
 * Exposes a Perspective session to Jython through a SafetyWrapper held by the base script wrapper.
 * Read methods return the project name, pages, and project or session info, converting Gson trees
 * into Python objects with Py.java2py. Refreshing a binding, closing the session and running a
 * Python function all go through the session's queue with runOrSubmit. refreshBinding and
 * invokeOnQueue block on the returned future, while close does not wait.
 */
package com.garvozo.perspective.gateway.script;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.PerspectiveSessionInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;

public class SessionScriptWrapper extends PropertyTreeOwnerScriptWrapper {

    public SessionScriptWrapper(Session session) {
        super(new SafetyWrapper(session));
    }

    public static class SafetyWrapper extends AbstractSafetyWrapper {
        private final Session session;

        public SafetyWrapper(Session session) {
            super(session);
            this.session = session;
        }

        public String getProject() {
            return session.getProjectName();
        }

        public PyObject getProjectInfo() {
            // orElseThrow raises NoSuchElementException when the project cache has no entry for
            // the session's project name.
            JsonElement json = (JsonElement) session.getPerspectiveContext()
                .getProjectCache()
                .get(session.getProjectName())
                .map(project -> {
                    // A new Gson is built on every call, with the simplified encoder so the
                    // project is written in its reduced form.
                    Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(builder ->
                        builder.registerTypeAdapter(
                            PerspectiveProject.class,
                            new PerspectiveProject.SimplifiedGsonEncoder()
                        )
                    );

                    return gson.toJsonTree(project);
                })
                .orElseThrow();

            return Py.java2py(json);
        }

        public boolean refreshBinding(String propertyStr) throws Throwable {
            final PropertyKey property = PropertyKey.fromString(propertyStr);
            // The refresh runs through the session queue; get below blocks the calling script
            // until it completes.
            final CompletableFuture<Void> result = session.queue()
                .runOrSubmit((FragileRunnable) () -> session.refreshBinding(property));

            try {
                // Only ever returns true; a failed refresh surfaces as an exception instead.
                return (Boolean) result.thenApply(v -> true).get();
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so the script sees the refresh's own error rather
                // than the wrapper.
                throw e.getCause();
            }
        }

        public PyObject getInfo() {
            // Besides the simplified session encoder, the metric serializers let the Gauge,
            // Counter, Meter, Timer and Snapshot values inside the session info become JSON;
            // gauges are matched by type hierarchy, so subclasses are covered too.
            Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(builder ->
                builder.registerTypeAdapter(
                    PerspectiveSessionInfo.class,
                    new PerspectiveSessionInfo.SimplifiedGsonEncoder()
                ).registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
                    .registerTypeAdapter(Counter.class, new MetricCounterSerializer())
                    .registerTypeAdapter(Meter.class, new MetricMeterSerializer())
                    .registerTypeAdapter(Timer.class, new MetricTimerSerializer())
                    .registerTypeAdapter(Snapshot.class, new MetricSnapshotSerializer())
            );

            // Requires the wrapped session to be an InternalSession, otherwise this cast throws
            // ClassCastException.
            PerspectiveSessionInfo info = ((InternalSession) session).getSessionInfo();
            JsonElement element = gson.toJsonTree(info);

            return Py.java2py(element);
        }

        @Nullable
        public Page getPage(String id) {
            // Returns null when no page has the given id.
            return (Page) session.findPage(id).orElse(null);
        }

        public List<? extends Page> getPages() {
            return session.getPages();
        }

        public void close() {
            // Closes with a null message.
            close(null);
        }

        public void close(@Nullable String message) {
            // The future is not awaited, so this returns as soon as the close is handed to the
            // queue, possibly before the session is closed.
            session.queue().runOrSubmit((FragileRunnable) () -> session.close(message));
        }

        /**
         * Runs func with no arguments on the session queue and blocks for its return value; unlike
         * refreshBinding, failures from get are not unwrapped.
         */
        public PyObject invokeOnQueue(PyObject func) throws Exception {
            return (PyObject) session.queue()
                .runOrSubmit((FragileSupplier) () ->
                    session.getScriptManager()
                        .runFunction(func, new PyObject[0])
                ).get();
        }
    }
}
