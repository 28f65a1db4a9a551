/*
 * Exposes a Perspective session to scripts through a SafetyWrapper, which the property-tree owner
 * wrapper fronts. Its methods read project and session information, refresh bindings and close the
 * session. Work that changes the session goes through the session's queue. refreshBinding waits
 * for that work to finish, while close does not.
 */
package com.garvozo.perspective.gateway.script;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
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
            // The project is looked up by the session's project name in the project cache.
            // orElseThrow raises NoSuchElementException when the cache has no entry.
            JsonElement json = session.getPerspectiveContext().getProjectCache()
                .get(session.getProjectName())
                .map(project -> {
                    // A Gson is built per call with the simplified encoder, so the script sees the
                    // reduced project form rather than the full object.
                    Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(gsonBuilder ->
                        gsonBuilder.registerTypeAdapter(
                            PerspectiveProject.class,
                            new PerspectiveProject.SimplifiedGsonEncoder()
                        )
                    );

                    return gson.toJsonTree(project);
                })
                .orElseThrow();
            // The JSON tree is converted to Python objects for the calling script.
            return Py.java2py(json);
        }

        public boolean refreshBinding(String propertyStr) throws Throwable {
            PropertyKey property = PropertyKey.fromString(propertyStr);

            // runOrSubmit returns a future for the refresh run through the session queue. get()
            // blocks the script thread until the refresh finishes.
            CompletableFuture<Void> result = session.queue()
                .runOrSubmit((FragileRunnable) () -> session.refreshBinding(property));
            try {
                return result.thenApply(v -> true).get();
            } catch (ExecutionException e) {
                // The ExecutionException wrapper is dropped so that the script sees the exception
                // the refresh itself threw. Success always yields true.
                throw e.getCause();
            }
        }


        public PyObject getInfo() {
            Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(gsonBuilder -> gsonBuilder
                .registerTypeAdapter(
                    PerspectiveSessionInfo.class,
                    new PerspectiveSessionInfo.SimplifiedGsonEncoder())
                .registerTypeHierarchyAdapter(
                    Gauge.class,
                    new MetricGaugeSerializer())
                .registerTypeAdapter(
                    Counter.class,
                    new MetricCounterSerializer())
                .registerTypeAdapter(
                    Meter.class,
                    new MetricMeterSerializer())
                .registerTypeAdapter(
                    Timer.class,
                    new MetricTimerSerializer())
                .registerTypeAdapter(
                    Snapshot.class,
                    new MetricSnapshotSerializer())
            );

            // The cast requires the session to be an InternalSession, since only that type exposes
            // getSessionInfo here.
            PerspectiveSessionInfo info = ((InternalSession) session).getSessionInfo();

            JsonElement element = gson.toJsonTree(info);

            return Py.java2py(element);
        }

        @Nullable
        public Page getPage(String id) {
            // Returns null rather than an empty Optional when no page has this id.
            return session.findPage(id).orElse(null);
        }

        public List<? extends Page> getPages() {
            return session.getPages();
        }

        public void close() {
            close(null);
        }

        public void close(@Nullable String message) {
            // The close is only queued. The method returns without waiting, and a null message is
            // passed through as is.
            session.queue().runOrSubmit((FragileRunnable) () -> session.close(message));
        }
    }

}
