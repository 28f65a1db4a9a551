/*
 * Routes a form submission to the project's form-submission handler script and reports the outcome
 * through a callback. Both handle methods look up an enabled handler resource by name. If it
 * exists and its script is not blank, they submit a task to the Perspective context's executor,
 * which runs the script with seven Python arguments in the order named by handlerSig. One path
 * runs against a live page and its session. The other runs with no session for offline submissions
 * and supplies its own audit host, actor, path and security levels. When no usable handler exists,
 * the callback gets a failure response at once on the calling thread.
 */
package com.garvozo.perspective.gateway.form;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.gateway.api.FormSubmissionManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.messages.json.FormSubmissionResponse;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.script.GatewayScriptRunner;
import com.garvozo.perspective.gateway.script.SessionScriptRunner;
import com.garvozo.perspective.gateway.session.InternalSession;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

public class FormSubmissionManagerImpl implements FormSubmissionManager {

    private final PerspectiveContext context;
    /**
     * The script runner and the tag reference location both use this signature, and its parameter
     * order must match the order of the PyObject arguments built in both handle methods (session,
     * name, data, files, formContext, sessionContext, retry).
     */
    private static final String handlerSig = "handleSubmission(session, name, data, files, formContext, sessionContext, retry)";


    public FormSubmissionManagerImpl(PerspectiveContext context) {
        this.context = context;
    }

    /**
     * Live-page path. The handler runs on an executor thread through a session-bound runner, with
     * the page as its component, so the callback fires later and not on the caller's thread.
     */
    @Override
    public void handle(@NonNull PageModel page, FormSubmissionMsg msg, Consumer<FormSubmissionResponse> cb) {

        InternalSession session = page.session;
        String projectName = session.getProjectName();
        // The handler name comes from the message itself, so a name that does not match an enabled
        // resource of the handler type leads to the failure branch below.
        Optional<Resource> handler = getHandlerResource(
                projectName,
                msg.getHandler(),
                PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.RESOURCE_TYPE
        );

        UUID submissionId = msg.getId();
        // A handler whose script is empty or only whitespace counts as missing. The script is read
        // a second time only after this check passes.
        if (handler.isPresent() &&
                StringUtils.isNotBlank(PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(handler.get()).script())) {

            Resource handlerRes = handler.get();
            String script = PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(handlerRes).script();

            // cb::accept adapts the Consumer to the task's result-handler type. The seven
            // Py.java2py values are handed to the runner in the same order as handlerSig.
            context.getExecutorService().submit(new FormSubmissionTask(
                    page,
                    handlerRes.getResourcePath(),
                    handlerSig,
                    script,
                    submissionId,
                    cb::accept,
                    // Allow access to the session object
                    Py.java2py(session),

                    Py.java2py(msg.getName()),
                    Py.java2py(msg.getData()),
                    Py.java2py(msg.getFiles()),
                    Py.java2py(msg.getFormContext()),
                    Py.java2py(msg.getSessionContext()),
                    Py.java2py(msg.getRetry())
            ) {
                // Tag references made by the script are attributed to a gateway event keyed by
                // project name, handler resource path and the runner's signature field.
                @Override
                protected PerspectiveTagReferenceLocation getTagReferencePath() {
                    return PerspectiveTagReferenceLocation.gatewayEvent(
                            projectName,
                            handlerRes.getResourcePath(),
                            this.signature
                    );
                }
            });
        } else {
            // No task is submitted here, so the failure response carries only the message id and
            // success=false.
            cb.accept(getErrorResponse(msg.getId()));
        }
    }

    /**
     * Offline path. There is no page or session. The caller supplies the username and security
     * levels, which the anonymous subclass returns as its audit actor and security levels.
     */
    @Override
    public void handle(
        String projectName,
        FormSubmissionMsg msg,
        ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
        Consumer<FormSubmissionResponse> cb,
        String username
    ) {

        Optional<Resource> handler = getHandlerResource(
            projectName,
            msg.getHandler(),
            PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.RESOURCE_TYPE
        );

        UUID submissionId = msg.getId();
        if (
            handler.isPresent() &&
            StringUtils.isNotBlank(PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(handler.get()).script())
        ) {
            Resource handlerRes = handler.get();
            String script = PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(handlerRes).script();

            // OfflineFormSubmissionTask is abstract, so it is instantiated here as an anonymous
            // subclass. That subclass captures projectName, handlerRes, msg, username and
            // securityLevelConfigs from this call.
            context
                .getExecutorService()
                .submit(new OfflineFormSubmissionTask(
                    handlerRes.getResourcePath(),
                    context,
                    handlerSig,
                    script,
                    submissionId,
                    cb::accept,
                    // null session
                    Py.java2py(null),

                    Py.java2py(msg.getName()),
                    Py.java2py(msg.getData()),
                    Py.java2py(msg.getFiles()),
                    Py.java2py(msg.getFormContext()),
                    Py.java2py(msg.getSessionContext()),
                    Py.java2py(msg.getRetry())
                ) {
                    @Override
                    protected PerspectiveTagReferenceLocation getTagReferencePath() {
                        return PerspectiveTagReferenceLocation.gatewayEvent(
                            projectName,
                            handlerRes.getResourcePath(),
                            this.signature
                        );
                    }

                    @Override
                    protected String getAuditHost() {
                        // Stays "Unknown" unless the session context holds a device object with an
                        // identifier.
                        String deviceIdentity = "Unknown";
                        JsonObject sessionContext = msg.getSessionContext();

                        // The whole lookup sits in a catch-all. A null session context, a missing
                        // "device" key (a null from get, then a call on it) or a non-object or
                        // non-primitive value all throw and leave the default. For example,
                        // {"device":{"identifier":"abc"}} yields "Offline form submission. Device
                        // ID: abc".
                        try {
                            JsonObject device = sessionContext.get("device").getAsJsonObject();
                            if (device != null && device.get("identifier") != null) {
                                deviceIdentity = device.get("identifier").getAsString();
                            }
                        } catch (Exception e) {
                            // IllegalStateException could be thrown by #getAsJsonObject
                        }

                        return (String.format("Offline form submission. Device ID: %s", deviceIdentity));
                    }

                    @Override
                    protected String getAuditActor() {
                        return username;
                    }

                    @Override
                    protected QualifiedPath getAuditPath() {
                        // The audit path is the literal "script" paired with the handler resource
                        // path's string form.
                        return QualifiedPath.of("script", handlerRes.getResourcePath().toString());
                    }

                    @Override
                    protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
                        return securityLevelConfigs;
                    }
                });
        } else {
            cb.accept(getErrorResponse(submissionId));
        }
    }

    /**
     * Returns the first enabled resource of the given type whose name equals handlerName exactly,
     * with case counting. The result is empty if the project lookup finds nothing or no resource
     * matches. A null handlerName matches nothing, because equals(null) is false.
     */
    private Optional<Resource> getHandlerResource(String projectName, String handlerName, ResourceType resType) {
        return context
                .getGatewayContext()
                .getProjectManager()
                .find(projectName, 1)
                .flatMap(rc -> rc.getResourcesOfType(resType)
                        .stream()
                        .filter(h -> h.getResourceName().equals(handlerName))
                        .filter(ResourceUtil::isEnabled)
                        .findFirst());
    }

    /**
     * Used whenever no handler can run. Only id and success are set.
     */
    private FormSubmissionResponse getErrorResponse(UUID id) {
        return FormSubmissionResponse.builder()
                .setId(id)
                .setSuccess(false)
                .build();
    }

    /**
     * Runs the handler script through the session script runner, with the page as its component.
     * The argument array is kept so that run() can pass it to invoke.
     */
    private static class FormSubmissionTask extends SessionScriptRunner {
        private final UUID id;
        private final FormSubmissionResultHandler formSubmissionResultHandler;
        private final PyObject[] arguments;
        private final LoggerEx log = LogUtil.getLogger("FormSubmissionTask");
        private final ResourcePath path;

        public FormSubmissionTask(
                @Nullable PerspectiveElement component,
                ResourcePath path,
                String signature,
                String script,
                UUID id,
                FormSubmissionResultHandler formSubmissionResultHandler,
                PyObject... arguments) {
            super(component, signature, script, arguments);
            this.id = id;
            this.formSubmissionResultHandler = formSubmissionResultHandler;
            this.arguments = arguments;
            this.path = path;
        }

        @Override
        protected String getDescription() {
            // For example, path "a/b" gives "a/b.handleSubmission(session, name, data, files,
            // formContext, sessionContext, retry)".
            return String.format("%s.%s", path.getPath(), signature);
        }

        /**
         * A non-None return value must serialize to a JSON object. Any other shape makes
         * toJsonTree or getAsJsonObject throw, and a failure response is sent. The submission id
         * always overrides any id the script returned.
         */
        @Override
        public void run() {
            Optional<PyObject> result = super.invoke(arguments);
            FormSubmissionResponse payload;

            // A Python function that ends without a return yields None. This check therefore lets
            // both an empty result and None take the success branch.
            if (result.isPresent() && result.get() != Py.None) {
                // The shared Gson is reached through the component's session, so this path depends
                // on the component set in the constructor.
                Gson gson = this.getComponent().getSession().getPerspectiveContext().getSharedGson();
                try {
                    JsonObject formSubmissionResponse = gson.toJsonTree(result.get()).getAsJsonObject();
                    payload = FormSubmissionResponse.builder(formSubmissionResponse)
                            .setId(id)
                            .build();
                } catch (RuntimeException e) {
                    payload = FormSubmissionResponse.builder()
                            .setId(id)
                            .setSuccess(false)
                            .build();
                }
            } else {
                // Script returned nothing, just set success
                payload = FormSubmissionResponse.builder()
                        .setId(id)
                        .setSuccess(true)
                        .build();
            }

            log.tracef("FormSubmissionResponse: '%s'.", payload.toString());

            // With a null handler the response is built and trace-logged but delivered nowhere.
            if (formSubmissionResultHandler != null) {
                formSubmissionResultHandler.resultHandler(payload);
            }
        }
    }

    /**
     * Same result rules as FormSubmissionTask, but it is built on the gateway script runner with a
     * context and no component. Because this nested class is static, the context used in run() is
     * an inherited member and not the outer class's field.
     */
    private static abstract class OfflineFormSubmissionTask extends GatewayScriptRunner {
        private final UUID id;
        private final FormSubmissionResultHandler formSubmissionResultHandler;
        private final LoggerEx log = LogUtil.getLogger("OfflineFormSubmissionTask");
        private final PyObject[] arguments;
        private final ResourcePath path;

        public OfflineFormSubmissionTask(
            ResourcePath path,
            PerspectiveContext context,
            String signature,
            String script,
            UUID id,
            FormSubmissionResultHandler formSubmissionResultHandler,
            PyObject... arguments
        ) {
            super(context, signature, script, arguments);
            this.id = id;
            this.formSubmissionResultHandler = formSubmissionResultHandler;
            this.path = path;
            this.arguments = arguments;
        }

        @Override
        protected String getDescription() {
            // The "Offline form submission handler:" prefix sets these descriptions apart from
            // live-session runs.
            return String.format("Offline form submission handler: %s.%s", path.getPath(), signature);
        }

        @Override
        public void run() {
            // The branches below match the live task exactly. None or empty means success, a value
            // that cannot become a JSON object means failure, and the submission id always
            // replaces any id the script returned.
            Optional<PyObject> result = super.invoke(arguments);
            FormSubmissionResponse payload;

            if (result.isPresent() && result.get() != Py.None) {
                // Gson here comes from the runner's context, not from a session, since no session
                // exists offline.
                Gson gson = context.getSharedGson();
                try {
                    JsonObject formSubmissionResponse = gson.toJsonTree(result.get()).getAsJsonObject();
                    payload = FormSubmissionResponse.builder(formSubmissionResponse).setId(id).build();
                } catch (RuntimeException e) {
                    payload = FormSubmissionResponse.builder().setId(id).setSuccess(false).build();
                }
            } else {
                payload = FormSubmissionResponse.builder().setId(id).setSuccess(true).build();
            }

            log.tracef("FormSubmissionResponse: '%s'.", payload.toString());

            if (formSubmissionResultHandler != null) {
                formSubmissionResultHandler.resultHandler(payload);
            }
        }
    }
}
