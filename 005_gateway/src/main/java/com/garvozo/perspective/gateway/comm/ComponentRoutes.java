/*
 * Registers five session-protected POST data-routes for page components. Each route turns a
 * multipart request into one of two results: a blocking form-submission reply, or an event posted
 * to the owning page. Every handler sits inside AuthenticatedRouteHandlerWrapper. The form-action
 * and form-change routes add ComponentRouteHandlerWrapper, which validates the page and component
 * parameters and resolves the page before the shared handleFormEvent runs. File parts are buffered
 * into DeferredFileOutputStream instances sized by the request's multipart threshold. On success
 * the buffered files pass to the event or submission message; on any early exit the code closes
 * them itself.
 */
package com.garvozo.perspective.gateway.comm;

import static com.garvozo.perspective.gateway.comm.Routes.requireSession;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.util.MimeTypeUtils;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.comm.Routes.AuthenticatedRequestContext;
import com.garvozo.perspective.gateway.comm.Routes.AuthenticatedRouteHandler;
import com.garvozo.perspective.gateway.comm.Routes.AuthenticatedRouteHandlerWrapper;
import com.garvozo.perspective.gateway.components.FileUploadModelDelegate;
import com.garvozo.perspective.gateway.components.FormModelDelegate;
import com.garvozo.perspective.gateway.components.SignaturePadModelDelegate;
import com.garvozo.perspective.gateway.form.FormSubmissionMsg;
import com.garvozo.perspective.gateway.messages.json.FormSubmissionResponse;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.util.FormFiles;
import com.garvozo.perspective.gateway.util.UploadedFilePart;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.http.entity.ContentType;
import org.jspecify.annotations.Nullable;

/**
 * HTTP data-routes hosted by components (forms, file uploads and signature capture).
 */
public class ComponentRoutes {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("ComponentRoutes");

    /**
     * Only multipart parts with exactly this name are buffered by bufferFileParts. Other parts,
     * such as 'submission', 'key' or 'value', are read as request parameters instead.
     */
    private static final String FILE_PART_NAME = "files[]";

    /**
     * How long executeFormSubmission waits for the form submission manager to complete its future
     * before answering 408.
     */
    private static final long FORM_SUBMISSION_TIMEOUT_SECONDS = 30;

    private final PerspectiveContext context;
    private final Gson gson;

    public ComponentRoutes(PerspectiveContext context) {
        this.context = context;
        // Taken once from the context and used only to deserialize the 'submission' JSON into a
        // FormSubmissionMsg.
        this.gson = context.getSharedGson();
    }

    /**
     * Each of the five routes accepts a Client or Designer session scope, enforced by
     * requireSession before any handler code runs.
     */
    public void mount(RouteGroup routes) {
        mountFormSubmissionRoute(routes);
        mountFormSubmitActionRoute(routes);
        mountFormChangeRoute(routes);
        mountUploadFileRoute(routes);
        mountSignatureSubmittedRoute(routes);
    }

    private void mountFormSubmissionRoute(RouteGroup routes) {
        // This route has no :page or :component segment because the page id is read from the
        // submission JSON's page context. The reply is the submission manager's JSON response, not
        // "ok".
        routes
            .newRoute("/form-submission/:project_name/")
            .type("application/json")
            .acceptedTypes(ContentType.MULTIPART_FORM_DATA.getMimeType())
            .method(HttpMethod.POST)
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .nocache()
            .handler(new AuthenticatedRouteHandlerWrapper(this::handleFormSubmission))
            .mount();
    }

    private void mountFormSubmitActionRoute(RouteGroup routes) {
        // Two wrappers are chained: the outer one authenticates and supplies the session, and the
        // inner one rejects a missing or blank page or component and resolves the page before
        // handleFormSubmitAction sees the request.
        routes
            .newRoute("/form-submit-action-performed/:project_name/:page/:component")
            .type("text/plain")
            .acceptedTypes(ContentType.MULTIPART_FORM_DATA.getMimeType())
            .method(HttpMethod.POST)
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .nocache()
            .handler(new AuthenticatedRouteHandlerWrapper(new ComponentRouteHandlerWrapper(this::handleFormSubmitAction)))
            .mount();
    }

    private void mountFormChangeRoute(RouteGroup routes) {
        // Same chain as the submit-action route; the inner handler reads 'key' and 'value' and
        // replies with the text "ok".
        routes
            .newRoute("/form-change-performed/:project_name/:page/:component")
            .type("text/plain")
            .acceptedTypes(ContentType.MULTIPART_FORM_DATA.getMimeType())
            .method(HttpMethod.POST)
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .nocache()
            .handler(new AuthenticatedRouteHandlerWrapper(new ComponentRouteHandlerWrapper(this::handleFormChange)))
            .mount();
    }

    public void mountUploadFileRoute(RouteGroup routes) {
        // Declares no response type, accepted type or nocache. The multipart check happens inside
        // handleMultipartComponentEvent, which answers 404 for a non-multipart body.
        routes
            .newRoute("/upload-file/:project_name/:page/:component")
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .method(HttpMethod.POST)
            .handler(new AuthenticatedRouteHandlerWrapper(this::receiveFile))
            .mount();
    }

    public void mountSignatureSubmittedRoute(RouteGroup routes) {
        // Shares all request handling with the upload route; only the event built from the
        // buffered part differs.
        routes
            .newRoute("/signature-submitted/:project_name/:page/:component")
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .method(HttpMethod.POST)
            .handler(new AuthenticatedRouteHandlerWrapper(this::receiveSignature))
            .mount();
    }

    /**
     * Represents all the parameters required to properly handle a component request.
     *
     * @param authenticatedRequestContext The {@link AuthenticatedRequestContext} associated with the current http request.
     * @param page                        The {@link PageModel} associated with the given request.
     * @param componentPath               The path of the component referenced by the request.
     */
    private record ComponentRequestContext(AuthenticatedRequestContext authenticatedRequestContext,
                                           PageModel page,
                                           String componentPath
    ) {
        /**
         * Rejects nulls up front so delegate handlers can use all three values without checking
         * them.
         */
        public ComponentRequestContext(
            AuthenticatedRequestContext authenticatedRequestContext,
            PageModel page,
            String componentPath
        ) {
            this.authenticatedRequestContext = Objects.requireNonNull(
                authenticatedRequestContext,
                "authenticatedRequestContext cannot be null"
            );
            this.page = Objects.requireNonNull(page, "page cannot be null");
            this.componentPath = Objects.requireNonNull(componentPath, "componentPath cannot be null");
        }
    }

    /**
     * A handler to be used with {@link ComponentRouteHandlerWrapper}.
     */
    @FunctionalInterface
    private interface ComponentRouteHandler {
        /**
         * The returned object becomes the route result; exceptions propagate out through both
         * wrappers.
         */
        Object handle(ComponentRequestContext requestContext) throws Exception;
    }

    /**
     * Handler for component-related http requests which do all the needed work of bootstrapping
     * the relevant gateway level objects and doing all of the needed validation checks. On success,
     * the result of {@link ComponentRouteHandler#handle(ComponentRequestContext)} is returned. If the needed
     * parameters are not present, or the referenced page cannot be found, the http response is finalized
     * and this method returns {@code null}.
     */
    private record ComponentRouteHandlerWrapper(ComponentRouteHandler delegate)
        implements AuthenticatedRouteHandler {

        private ComponentRouteHandlerWrapper(ComponentRouteHandler delegate) {
            this.delegate = Objects.requireNonNull(delegate, "handler cannot be null");
        }

        @Override
        public Object handle(AuthenticatedRequestContext authenticatedRequestContext) throws Exception {
            RequestContext requestContext = authenticatedRequestContext.requestContext();
            HttpServletResponse response = authenticatedRequestContext.httpServletResponse();
            InternalSession session = authenticatedRequestContext.session();

            String pageId = requestContext.getParameter("page");
            // Null and whitespace-only values are both rejected, and the message tells them apart:
            // a page value of "  " gives 400 "Blank 'page' parameter", while an absent one gives
            // "Missing 'page' parameter".
            boolean isMissingParam = pageId == null || pageId.isBlank();
            if (isMissingParam) {
                response.sendError(400, "%s 'page' parameter".formatted(pageId == null ? "Missing" : "Blank"));
                return null;
            }

            String componentPath = requestContext.getParameter("component");
            isMissingParam = componentPath == null || componentPath.isBlank();
            if (isMissingParam) {
                response.sendError(400, "%s 'component' parameter".formatted(componentPath == null ? "Missing" : "Blank"));
                return null;
            }

            // The page is looked up through the caller's session. An empty result finalizes the
            // response with 404 and returns null without invoking the delegate.
            Optional<PageModel> maybePage = session.findPage(pageId);
            if (maybePage.isEmpty()) {
                response.sendError(404, "Page not found");
                return null;
            }
            PageModel page = maybePage.get();

            return delegate.handle(
                new ComponentRequestContext(authenticatedRequestContext, page, componentPath)
            );
        }
    }

    @FunctionalInterface
    private interface PageEventFactory {
        /**
         * Builds the page event from the first part's metadata and its buffered content; the
         * created event receives the open stream.
         */
        Object create(
            String componentPath,
            String name,
            long size,
            String contentType,
            DeferredFileOutputStream deferredContent
        );
    }

    @FunctionalInterface
    private interface FormEventProcessor {
        /**
         * Reads the form-specific parameters and posts the event. If it returns normally,
         * handleFormEvent treats the files as handed over and does not close them.
         */
        void process(Page page, HttpServletRequest req, String componentPath, List<UploadedFilePart> files)
            throws Exception;
    }

    /**
     * Steps run in order: multipart check, parse (which buffers the files), page id extraction,
     * then page lookup. Once parsing succeeds, the message holds open file buffers, so each later
     * early exit closes them before sending its error.
     */
    private JsonElement handleFormSubmission(AuthenticatedRequestContext authenticatedRequestContext)
        throws IOException {
        RequestContext requestContext = authenticatedRequestContext.requestContext();
        HttpServletResponse response = authenticatedRequestContext.httpServletResponse();
        InternalSession session = authenticatedRequestContext.session();

        HttpServletRequest request = requestContext.getRequest();
        if (!MimeTypeUtils.isMultipart(request)) {
            response.sendError(400, "Incorrect payload shape.");
            return null;
        }

        FormSubmissionMsg msg = parseFormSubmission(request, response);
        if (msg == null) {
            return null;
        }

        String pageId = getPageId(msg);
        if (pageId == null) {
            // The message is not passed to executeFormSubmission on this path, so its files would
            // otherwise stay open.
            FormFiles.closeAll(msg.getFiles());
            response.sendError(400, "Missing page id.");
            return null;
        }

        Optional<PageModel> maybePage = session.findPage(pageId);
        if (maybePage.isEmpty()) {
            FormFiles.closeAll(msg.getFiles());
            // This path answers 400 for an unknown page, whereas ComponentRouteHandlerWrapper
            // answers 404.
            response.sendError(400, "Page not found.");
            return null;
        }
        PageModel page = maybePage.get();

        return executeFormSubmission(page, msg, response);
    }

    /**
     * Posts the raw 'submission' string unparsed, together with the buffered files; if the
     * parameter is absent, null is passed through.
     */
    private String handleFormSubmitAction(ComponentRequestContext componentRequestContext) throws IOException {
        return handleFormEvent(
            componentRequestContext,
            (page, req, componentPath, files) -> {
                String data = req.getParameter("submission");
                page.getPageEventManager().post(
                    new FormModelDelegate.FormSubmittedEvent(componentPath, data, files)
                );
            }
        );
    }

    private String handleFormChange(ComponentRequestContext componentRequestContext) throws IOException {
        return handleFormEvent(
            componentRequestContext,
            (page, req, componentPath, files) -> {
                // Both values are passed through as-is, including null when a parameter is absent.
                String key = req.getParameter("key");
                String value = req.getParameter("value");
                page.getPageEventManager().post(
                    new FormModelDelegate.FormChangedEvent(componentPath, key, value, files)
                );
            }
        );
    }

    /**
     * Files are buffered before the processor runs, so the event receives ready-to-read streams.
     * If the processor throws, the list still referenced by files is closed in the finally block.
     */
    private String handleFormEvent(ComponentRequestContext componentRequestContext, FormEventProcessor processor)
        throws IOException {
        AuthenticatedRequestContext authenticatedRequestContext = componentRequestContext.authenticatedRequestContext();
        RequestContext requestContext = authenticatedRequestContext.requestContext();
        HttpServletResponse response = authenticatedRequestContext.httpServletResponse();

        PageModel page = componentRequestContext.page();
        String componentPath = componentRequestContext.componentPath();

        HttpServletRequest request = requestContext.getRequest();

        // On success the file list is handed off to the event pipeline, which owns (and closes) it.
        List<UploadedFilePart> files = null;
        try {
            // Buffer the file parts before doing any other work.
            files = bufferFileParts(request);
            processor.process(page, request, componentPath, files);
            // Clearing the reference signals to the finally block that the posted event now owns
            // the streams. Without it they would be closed while the page still needs them.
            files = null;
            return "ok";
        } catch (Exception e) {
            // Size-limit failures become 413 with a configuration hint in the log; every other
            // failure becomes 500.
            String sizeMessage = findMultipartSizeExceededMessage(e);
            if (sizeMessage != null) {
                LOG.warnf("Form event rejected: multipart upload exceeded server limit (%s). Adjust the "
                    + "'max-file-size' / 'max-request-size' values in the DataRoutes servlet's multipart-config if "
                    + "larger uploads are required.", sizeMessage);
                response.sendError(413, "Upload exceeded the configured server limit (" + sizeMessage + ").");
            } else {
                LOG.error("Failed to process form event", e);
                response.sendError(500, "Failed to process form event");
            }
            // Returns null because sendError has already committed the response.
            return null;
        } finally {
            if (files != null) {
                files.forEach(UploadedFilePart::close);
            }
        }
    }

    /**
     * Walks the cause chain of {@code throwable} looking for an {@link IllegalStateException} whose
     * message contains "exceeded".
     *
     * @return the matching message, or {@code null} if this isn't a multipart size-limit failure
     */
    private static @Nullable String findMultipartSizeExceededMessage(Throwable throwable) {
        // Checks each throwable from the outermost inward. For example, an IllegalStateException
        // whose message contains "exceeded", wrapped two levels deep, is found and its message
        // returned. An IllegalStateException without that word is passed over and the walk
        // continues to its cause.
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof IllegalStateException) {
                String message = current.getMessage();
                if (message != null && message.contains("exceeded")) {
                    return message;
                }
            }
            // guard against self-referencing causes
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * The lambda passes the five factory arguments straight to FileUploadedToPageEvent in the same
     * order.
     */
    private Object receiveFile(AuthenticatedRequestContext authenticatedRequestContext) throws IOException {
        return handleMultipartComponentEvent(
            authenticatedRequestContext,
            "File upload",
            (componentPath, name, size, contentType, deferredContent) ->
                new FileUploadModelDelegate.FileUploadedToPageEvent(
                    componentPath,
                    name,
                    size,
                    contentType,
                    deferredContent
                )
        );
    }

    private Object receiveSignature(AuthenticatedRequestContext authenticatedRequestContext) throws IOException {
        // A constructor reference fits here because the signature event's constructor takes the
        // same five parameters in PageEventFactory's order.
        return handleMultipartComponentEvent(
            authenticatedRequestContext,
            "Signature capture",
            SignaturePadModelDelegate.SignatureSubmittedPageEvent::new
        );
    }

    /**
     * Shared handling for single-part multipart uploads (file upload / signature capture): validate the
     * multipart content, buffer the first part, and post an event to the page.
     *
     * <p>The part is streamed into a {@link DeferredFileOutputStream}, which holds the content in memory
     * up to the configured multipart file-size threshold and spills to the system temp directory beyond it.
     * The stream is handed to the posted event.
     *
     * @param typeLabel the upload kind, used in the 404 message ("File upload" / "Signature capture")
     */
    private Object handleMultipartComponentEvent(
        AuthenticatedRequestContext authenticatedRequestContext,
        String typeLabel,
        PageEventFactory eventFactory
    ) throws IOException {
        RequestContext req = authenticatedRequestContext.requestContext();
        HttpServletResponse res = authenticatedRequestContext.httpServletResponse();
        InternalSession session = authenticatedRequestContext.session();

        HttpServletRequest request = req.getRequest();
        // A non-multipart body is answered with 404 and the label, for example "Only for Signature
        // capture use.".
        if (!MimeTypeUtils.isMultipart(request)) {
            res.sendError(404, "Only for " + typeLabel + " use.");
            return null;
        }

        // Unlike ComponentRouteHandlerWrapper, these parameters are not checked for absence or
        // blankness here. componentPath goes to the event factory unchanged.
        String pageId = req.getParameter("page");
        String componentPath = req.getParameter("component");

        Optional<PageModel> maybePage = session.findPage(pageId);
        if (maybePage.isEmpty()) {
            res.sendError(404);
            return null;
        }

        try {
            // Only the first part is used, whatever its name. A request with no parts makes
            // orElseThrow throw NoSuchElementException, which the catch below turns into 500.
            Part part = request.getParts().stream().findFirst().orElseThrow();

            String name = part.getSubmittedFileName();
            long size = part.getSize();
            String contentType = part.getContentType();

            int threshold = getFileSizeThreshold(request);
            DeferredFileOutputStream deferredContent = DeferredFileOutputStream.builder()
                .setThreshold(threshold)
                .setDirectory(context.getGatewayContext().getSystemManager().getTempDir())
                .setPrefix("perspective-upload-")
                .setSuffix(".tmp")
                .get();
            // Try-with-resources closes only the part's input stream; deferredContent stays open
            // so the event can read it.
            try (InputStream inputStream = part.getInputStream()) {
                inputStream.transferTo(deferredContent);
            }

            Object event = eventFactory.create(componentPath, name, size, contentType, deferredContent);
            // The page is known to be present here, since the empty case returned earlier.
            maybePage.ifPresent(page -> page.getPageEventManager().post(event));
            return "ok";
        } catch (Exception e) {
            // Any failure, including a missing part or a copy error, is reported as 500 with the
            // exception's toString as the message.
            res.sendError(500, e.toString());
            return null;
        }
    }

    /**
     * Returns the file-size threshold in effect for multipart uploads, used as the in-memory buffer size
     * for {@link DeferredFileOutputStream}. The value is read from the multipart config attribute of the request.
     */
    private int getFileSizeThreshold(HttpServletRequest request) {
        // Reads the multipart settings from a Jetty request attribute and accepts either the
        // annotation form or the MultipartConfigElement form.
        Object config = request.getAttribute("org.eclipse.jetty.multipartConfig");

        if (config instanceof MultipartConfig multipartConfig) {
            return multipartConfig.fileSizeThreshold();
        }
        if (config instanceof MultipartConfigElement multipartConfigElement) {
            return multipartConfigElement.getFileSizeThreshold();
        }

        // Default threshold (1 MiB) when no multipart config is present.
        return 1048576;
    }

    /**
     * The 'submission' parameter is checked before any buffering, so a missing or blank value
     * writes no temp files. A ServletException from reading parts and malformed JSON both map to
     * 400. An IOException propagates to the caller after the finally block closes any buffered
     * files.
     */
    private FormSubmissionMsg parseFormSubmission(HttpServletRequest request, HttpServletResponse res)
        throws IOException {
        // On success the file list is handed off to the form-submission pipeline, which owns (and closes) it.
        List<UploadedFilePart> files = null;
        try {
            String data = request.getParameter("submission");
            if (data == null || data.isBlank()) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or empty 'submission' parameter");
                return null;
            }

            files = bufferFileParts(request);

            // Gson returns null for the JSON literal "null". In that case the client gets 400
            // "Invalid submission data", and the buffered files are closed in the finally block.
            FormSubmissionMsg msg = gson.fromJson(data, FormSubmissionMsg.class);
            if (msg == null) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid submission data");
                return null;
            }

            // After the files are attached, the message owns them. Nulling the local prevents the
            // finally block from closing streams the submission pipeline will read.
            msg.setFiles(files);
            files = null;
            return msg;
        } catch (JsonSyntaxException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON in submission data");
            return null;
        } catch (ServletException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Failed to parse multipart request");
            return null;
        } finally {
            if (files != null) {
                files.forEach(UploadedFilePart::close);
            }
        }
    }

    /**
     * Buffers every {@value #FILE_PART_NAME} part of the multipart request to a {@link org.apache.commons.io.output.DeferredFileOutputStream}
     * (memory up to the configured threshold, spilling to a temp file once that threshold is exceeded).
     */
    private List<UploadedFilePart> bufferFileParts(HttpServletRequest request) throws IOException, ServletException {
        // The threshold is read once per request and shared by every buffered part.
        int threshold = getFileSizeThreshold(request);

        List<UploadedFilePart> bufferedParts = new ArrayList<>();
        for (Part part : request.getParts()) {
            // Skip non-file parts and any content-less file field (e.g. an empty file input).
            if (!part.getName().equals(FILE_PART_NAME) || part.getSize() <= 0) {
                continue;
            }

            // The submitted file name serves as the file's id in UploadedFilePart.
            String fileId = part.getSubmittedFileName();
            DeferredFileOutputStream deferredContent = DeferredFileOutputStream.builder()
                .setThreshold(threshold)
                .setDirectory(context.getGatewayContext().getSystemManager().getTempDir())
                .setPrefix("perspective-upload-")
                .setSuffix(".tmp")
                .get();
            try (InputStream inputStream = part.getInputStream()) {
                inputStream.transferTo(deferredContent);
            }

            // The recorded size comes from the part's metadata, not from counting the bytes
            // copied.
            bufferedParts.add(new UploadedFilePart(
                fileId,
                part.getContentType(),
                part.getSize(),
                deferredContent
            ));
        }

        return bufferedParts;
    }

    /**
     * Returns null when the page context is absent, the id is absent or JSON null, or the id's
     * string form is blank. A numeric id such as 42 is accepted as "42".
     */
    private @Nullable String getPageId(FormSubmissionMsg msg) {
        JsonObject pageContext = msg.getPageContext();
        if (pageContext == null) {
            return null;
        }

        JsonElement pId = pageContext.get("id");
        if (pId == null || pId.isJsonNull() || pId.getAsString().isBlank()) {
            return null;
        }

        return pId.getAsString();
    }

    private JsonElement executeFormSubmission(PageModel page, FormSubmissionMsg msg, HttpServletResponse res)
        throws IOException {
        // The future bridges the manager's callback to a blocking wait in the request thread.
        CompletableFuture<FormSubmissionResponse> completableFuture = new CompletableFuture<>();

        try {
            // complete is passed as the callback. If the manager never invokes it, get throws
            // TimeoutException after FORM_SUBMISSION_TIMEOUT_SECONDS.
            context.getFormSubmissionManager().handle(page, msg, completableFuture::complete);
            // The completed response is converted to a JSON tree, which becomes the route's JSON
            // body.
            return completableFuture.get(FORM_SUBMISSION_TIMEOUT_SECONDS, TimeUnit.SECONDS).toJsonTree();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                // Restores the thread's interrupt flag, which InterruptedException clears when
                // thrown.
                Thread.currentThread().interrupt();
            }

            // Prefers the wrapped cause's message; when there is no cause, the exception's own
            // message is sent.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.getMessage());
            return null;
        } catch (TimeoutException e) {
            // This is thrown when the request takes longer than 30 seconds to complete
            String message = e.getMessage();
            res.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT, message != null ? message : "Submission timed out.");
            return null;
        } finally {
            // The message's buffered files are closed on every exit from this method, whether it
            // succeeds, fails or times out.
            FormFiles.closeAll(msg.getFiles());
        }
    }
}
