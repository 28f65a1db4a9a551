/*
 * Polls an HTTP endpoint for a Perspective binding and turns each response into a qualified value.
 * The nested Request holds the URL, header, body and auth parts, each driven by an expression; all
 * of them share this binding as their lock and call scheduleNow when their value changes. isReady,
 * isDirty and buildFetchParameters delegate to Request for the polling base class. The static
 * execute, handed to the base constructor, sends each HttpUriRequestBuilder snapshot and decodes
 * the reply, as JSON when the mime type mentions json. Any failure becomes a null value with error
 * quality, and startup and shutdown cascade to Request so its expressions run.
 */
package com.garvozo.perspective.gateway.binding.http;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.http.HttpClientUtils;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.common.config.binding.HttpBindingConfig;
import com.garvozo.perspective.common.config.constants.HttpBindingConstants;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.AbstractPollingBinding;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;
import com.garvozo.perspective.gateway.driven.DrivenValue;
import com.garvozo.perspective.gateway.driven.ExpressionDrivenStringValue;
import com.garvozo.perspective.gateway.driven.ExpressionDrivenValue;
import com.garvozo.perspective.gateway.driven.LockGuardedDrivenValue;
import com.garvozo.perspective.gateway.driven.LockGuardedDrivenValueCollection;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class HttpBinding extends AbstractPollingBinding<HttpUriRequestBuilder> implements Binding, HttpBindingConstants {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.HTTP");

    private static final JsonParser JSON_PARSER = new JsonParser();

    /**
     * Only 200, 201 and 202 count as success; any other status, including 204 and redirects, is
     * turned into an error value by execute.
     */
    private static final ImmutableSet<Integer> SUCCESS_CODES = ImmutableSet.of(
            HttpStatus.SC_OK,
            HttpStatus.SC_CREATED,
            HttpStatus.SC_ACCEPTED
    );

    /**
     * Read by parse, so it is assigned in the constructor before Request is built.
     */
    private final PerspectiveExpressionFactory expressionFactory;


    // config values to inject in request builder
    private final Request request;
    /**
     * Built once in the constructor from the cookie and timeout settings, then passed unchanged
     * into every request snapshot.
     */
    private final HttpClientContext httpClientContext;
    /**
     * Kept alongside the context so each snapshot carries them and they take part in its equals
     * and hashCode.
     */
    private final boolean enableCookies;
    private final int connectTimeout;
    private final int socketTimeout;

    /**
     * Reads the configuration, creates all the required components, then checks for readiness/dirtiness on a specified
     * interval. If all components are ready but the "value" is dirty, this executes the Binding's execution function
     * and pushes the resulting updated value.
     * @param bindingContext The context of the binding, roughly corresponds to the session from which the binding
     *                       originated.
     * @param bindingConfig The raw configuration object.
     * @param exprFactory An {@link PerspectiveExpressionFactory} from which to generate expressions that the binding
     *                    can later evaluate
     * @throws ConfigurationException Signals that the binding has not been configured properly.
     */
    public HttpBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull HttpBindingConfig bindingConfig,
        @Nonnull PerspectiveExpressionFactory exprFactory
    ) throws ConfigurationException {
        // Gives the base class the polling-rate expression, the static execute as the fetch
        // function, and the value-cache flag.
        super(
            bindingContext,
            bindingConfig.pollingConfig.getRateExpression(),
            HttpBinding::execute,
            bindingConfig.enableValueCache);

        // Must be set before Request is created, because Request's constructor calls parse, which
        // reads this field.
        this.expressionFactory = exprFactory;

        // Passes this binding as the lock object, the same object the synchronized methods below
        // lock on, and scheduleNow as the callback each driven part fires when its value changes.
        this.request = new Request(this, bindingConfig.requestConfig, this::scheduleNow);
        this.httpClientContext = HttpClientUtils.createHttpClientContext(
                                    bindingConfig.enableCookies,
                                    bindingConfig.connectTimeout,
                                    bindingConfig.socketTimeout);
        this.enableCookies = bindingConfig.enableCookies;
        this.connectTimeout = bindingConfig.connectTimeout;
        this.socketTimeout = bindingConfig.socketTimeout;

    }

    /**
     * Rewraps expression-factory errors with the name of the config part, so a bad expression for
     * a header named Accept reports 'Error parsing "Header[Accept]": ...'; other exception types
     * pass through unchanged.
     */
    private PerspectiveExpression parse(String source, String diagnostic) throws ConfigurationException {
        try {
            return expressionFactory.apply(context, source);
        } catch (ConfigurationException ex) {
            throw new ConfigurationException(String.format("Error parsing \"%s\": %s", diagnostic, ex.getMessage()));
        }
    }

    @Override
    protected synchronized boolean isReady() {
        return request.isReady();
    }

    @Override
    protected synchronized boolean isDirty() {
        return request.isDirty();
    }

    /**
     * Delegates to Request.getAndClear; an empty result is handed to the base class as null.
     */
    @Override
    protected HttpUriRequestBuilder buildFetchParameters() {
        return request.getAndClear().orElse(null);
    }

    @Nonnull
    private static Optional<ContentType> getContentType(@Nonnull HttpEntity httpEntity) {
        try {
            return Optional.of(httpEntity)
                .map(ContentType::getOrDefault);
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }


    /**
     * Reads the whole entity as text, then returns parsed JSON when the mime type mentions json
     * and the raw string otherwise. For example, 'application/problem+json; charset=ISO-8859-1' is
     * decoded with ISO-8859-1 and then parsed. A body that fails to parse as JSON is returned as
     * text, and the failure is only logged at debug level.
     */
    @Nonnull
    private static QualifiedValue parseResponse(@Nonnull HttpEntity httpEntity) throws IOException {

        // A missing or unreadable Content-Type is treated as text/plain.
        ContentType contentType = getContentType(httpEntity)
            .orElse(ContentType.DEFAULT_TEXT);

        // Falls back to UTF-8 when the content type names no charset
        Charset charset = Optional.of(contentType)
            .map(ContentType::getCharset)
            .orElse(StandardCharsets.UTF_8);

        // Both resources are closed by try-with-resources, so the entity is read to its end and
        // its stream closed before any parsing.
        String responseStr;
        try (InputStream content = httpEntity.getContent();
             Reader reader = new InputStreamReader(content, charset)) {
            responseStr = IOUtils.toString(reader);
        }

        // searching for the word "json" within the MimeType to cover all json-y cases without enumeration.
        if (StringUtils.containsIgnoreCase(contentType.getMimeType(), "json")) {
            try {
                return new ImmutableQualifiedValue(
                    JSON_PARSER.parse(responseStr)
                );
            }
            catch (JsonParseException e) {
                // Falls through to return the raw text instead of failing the poll.
                log.debugf("Got Content-Type response header of '%s' but could not parse as JSON", contentType.toString(), e);
            }
        }
        return new ImmutableQualifiedValue(responseStr);
    }


    /**
     * Drains a non-success response entity. With debug logging on, it reads the entity through
     * parseResponse to log its body, which also closes the stream; otherwise EntityUtils.consume
     * drains it without decoding. Read failures are logged rather than thrown, so execute still
     * reports the status line.
     */
    private static void consumeWithLogging(@Nullable HttpEntity httpEntity) {
        try {
            if (log.isDebugEnabled()) {
                log.debugf("Bad response entity: %s",
                    httpEntity == null ? null : Objects.toString(parseResponse(httpEntity).getValue()));
            } else {
                // consume with original method, without any additional calls
                EntityUtils.consume(httpEntity);
            }
        }
        catch (IOException e) {
            log.warn("Unable to consume the bad response entity", e);
        }
    }


    /**
     * Runs one poll: builds the request from the snapshot, sends it with the gateway's HTTP client
     * and the binding's client context, and maps the outcome to a value. Every exception,
     * including the one raised for a bad status, is caught and returned as a null value whose
     * quality is Error_Exception and carries the exception message, so the caller gets a value,
     * never an exception.
     */
    private static QualifiedValue execute(HttpUriRequestBuilder params)
    {
        try {
            BlockingWork.begin();

            // Headers, body and auth are applied here; see HttpUriRequestBuilder.buildRequest.
            HttpUriRequest httpUriRequest = params.buildRequest();

            // The message thrown here becomes the error quality's text through the catch below.
            if (httpUriRequest == null) {
                throw new NullPointerException("The HTTP Request object is null (there must be a problem during pre-execution prep)");
            }

            HttpResponse response = params.getHttpClient().execute(httpUriRequest, params.getHttpClientContext());

            StatusLine statusLine = response.getStatusLine();
            HttpEntity responseEntity = response.getEntity();


            // A 404 or a 302 reaches this branch.
            if (!SUCCESS_CODES.contains(response.getStatusLine().getStatusCode())) {
                // There could be various results here, we want to close the connection / consume
                // the response so we don't run into any leaked connections
                consumeWithLogging(responseEntity);

                // Only a warning; the request still fails with the status error thrown next.
                if (httpUriRequest.getURI().getPath().startsWith("/main/system/webdev/")) {
                    log.warnf("Redirect caused by use of deprecated webdev endpoint '%s' may result in incorrect response value. " +
                                "Removing '/main' from the binding url may avoid this redirect and prevent errors.",
                        httpUriRequest.getURI().toString());
                }

                // Gives messages such as 'Got Unexpected Response Status Line: HTTP/1.1 404 Not
                // Found', which the catch turns into the error quality's text.
                throw new Exception(String.format("Got Unexpected Response Status Line: %s %d %s",
                    statusLine.getProtocolVersion().toString(),
                    statusLine.getStatusCode(),
                    statusLine.getReasonPhrase()));
            }
            else if (responseEntity == null) {
                // A success status with no entity, such as a 202 without content, gives a value
                // holding null rather than an error.
                return new ImmutableQualifiedValue(null);
            }
            else {

                return parseResponse(responseEntity);
            }
        }
        catch (Exception ex) {
            log.debug("Exception thrown during http request", ex);
            return new BasicQualifiedValue(
                null,
                new QualityCode(QualityCode.Error_Exception, ex.getMessage())
            );
        }

    }


    /**
     * Starts the base polling first, then the request's expressions, all under the binding's
     * monitor.
     */
    @Override
    public synchronized void startup() {
        super.startup();
        request.startup();
    }

    /**
     * Stops in the same order as startup.
     */
    @Override
    public synchronized void shutdown() {
        super.shutdown();
        request.shutdown();
    }


    /**
     * Holds the request's configured parts: the URL, header, body and auth values driven by
     * expressions, plus the fixed method and a constant JSON body. It reports ready when all
     * driven parts are ready and dirty when any one is dirty. getAndClearInternal packs their
     * current values, together with the binding's client settings, into an HttpUriRequestBuilder.
     */
    private class Request extends LockGuardedDrivenValue<HttpUriRequestBuilder> {

        private final Url url;
        private final HttpBindingConfig.HttpMethod method; // set by configuration, static
        private final HeaderCollection headerCollection;

        // this is the dynamic part.
        //      raw json if complete constant value (don't create expression)
        //      stringy expression if dynamic (even if provides number or boolean,
        //          it will be transformed into universal string)
        private DrivenValue<String> body;
        /**
         * Constant JSON text of a non-string body. At most one of body and jsonBody is set, and
         * both stay null when no body is configured.
         */
        private String jsonBody;

        /**
         * Null when no auth is configured or its type is None.
         */
        @Nullable
        private final Auth auth;

        /**
         * Builds every driven part with the shared lock and change callback; any failure ends up
         * as a ConfigurationException.
         */
        Request(
            @Nonnull Object lock,
            @Nonnull HttpBindingConfig.RequestConfig requestConfig,
            @Nonnull Runnable onValueChangedCallback) throws ConfigurationException {

            super(lock);
            try {
                // The URL expression's parse errors are labelled "url".
                this.url = new Url(
                    lock,
                    parse(
                        requestConfig.url,
                        "url"
                    ),
                    onValueChangedCallback
                );

                this.method = requestConfig.method;

                this.headerCollection = new HeaderCollection(
                    lock,
                    requestConfig.header,
                    onValueChangedCallback
                );

                //validation for body in here
                if (requestConfig.body != null) {
                    // Only a JSON string becomes an expression; objects, arrays, numbers and
                    // booleans are sent as their JSON text, so a configured object {"a":1} is sent
                    // as the body {"a":1}.
                    if (requestConfig.body.isJsonPrimitive() && requestConfig.body.getAsJsonPrimitive().isString()) {
                        // Custom expression for a string value from the client
                        this.body = new DynamicBody(
                            lock,
                            parse(requestConfig.body.getAsString(), "body"),
                            onValueChangedCallback);
                    }
                    else {
                        // json stored in config as something other than a string primitive - just render as is and save
                        // Will not be updated without restarting the binding with json src change.
                        this.jsonBody = requestConfig.body.toString();
                    }
                }

                // The auth expression is parsed only when hasAuth passes, so a config with type
                // None never has its expression parsed.
                this.auth = (hasAuth(requestConfig.auth))
                    ? new Auth(
                    lock,
                    parse(requestConfig.auth.valueExpression, "authValue"),
                    onValueChangedCallback,
                    requestConfig.auth.type
                )
                    : null;
            }
            // rethrow recognized exception types, the binding editor handles them spec.
            catch (ConfigurationException e) {
                throw e;
            }
            // capture any other type of exception and report it as a general incompatible config.
            catch (Exception e) {
                // Anything else, such as a runtime error while building a part, is wrapped with
                // this message and its cause kept.
                throw new ConfigurationException("Unable to initialize the Request", e);
            }
        }

        private boolean hasAuth(HttpBindingConfig.AuthConfig authConfig) {
            return (null != authConfig && authConfig.type != HttpBindingConfig.AuthType.None);
        }

        /**
         * These Optional wrappers let the lifecycle and state methods treat an absent body or auth
         * the same way as a present one.
         */
        private Optional<DrivenValue<String>> getBody() {
            return Optional.ofNullable(this.body);
        }

        private Optional<Auth> getAuth() {
            return Optional.ofNullable(this.auth);
        }

        /**
         * Starts each driven part; body and auth are started only when configured.
         */
        @Override
        public void startup() {
            url.startup();
            headerCollection.startup();
            getAuth().ifPresent(ExpressionDrivenValue::startup);
            getBody().ifPresent(DrivenValue::startup);
        }

        @Override
        public void shutdown() {
            url.shutdown();
            headerCollection.shutdown();
            getAuth().ifPresent(ExpressionDrivenValue::shutdown);
            getBody().ifPresent(DrivenValue::shutdown);
        }

        @Override
        protected boolean isReadyInternal() {
            return url.isReady() &&
                headerCollection.isReady() &&
                getAuth().map(Auth::isReady).orElse(true) &&
                getBody().map(DrivenValue::isReady).orElse(true);
        }

        @Override
        protected boolean isDirtyInternal() {
            return url.isDirty() ||
                headerCollection.isDirty() ||
                getAuth().map(Auth::isDirty).orElse(false) ||
                getBody().map(DrivenValue::isDirty).orElse(false);
        }

        @Override
        protected @Nonnull Optional<HttpUriRequestBuilder> getAndClearInternal() {

            HttpUriRequestBuilder httpRequestBuilder = new HttpUriRequestBuilder(
                context.getSession().getPerspectiveContext(),
                httpClientContext,
                enableCookies,
                connectTimeout,
                socketTimeout,
                method.name(),
                url.getAndClear().orElse(null),
                headerCollection.getAndClear().orElse(null),
                jsonBody,
                getBody()
                    .flatMap(DrivenValue::getAndClear)
                    .orElse(null),
                getAuth()
                    .flatMap(ExpressionDrivenValue::getAndClear)
                    .orElse(null)
            );
            return Optional.of(httpRequestBuilder);
        }

        private class Url extends ExpressionDrivenStringValue { // expects set value to be a string

            Url(@Nonnull Object lock, @Nonnull PerspectiveExpression expression, @Nonnull Runnable onValueChangedCallback) {
                super(lock, expression, onValueChangedCallback);
            }

            @Override
            protected boolean isValidValue(QualifiedValue value) {
                try {
                    new URL(TypeUtilities.toString(value.getValue()));
                    return true;
                }
                catch (Exception e) {
                    log.debug("URL emitted from the expression is invalid", e);
                    return false;
                }
            }
        }


        /**
         * One expression-driven value for each configured header entry, keyed by header name; the
         * multimap keeps repeated names, so two configured values for the same name are both sent.
         */
        private class HeaderCollection extends LockGuardedDrivenValueCollection<Multimap<String, String>, String, HeaderCollection.Header> {

            private final Multimap<String, Header> headers;

            HeaderCollection(
                @Nonnull Object lock,
                @Nonnull Multimap<String, String> sources,
                @Nonnull Runnable onValueChangedCallback) throws ConfigurationException {

                super(lock);
                this.headers = MultimapBuilder
                    .hashKeys()
                    .arrayListValues()
                    .build();

                for (Map.Entry<String, String> entry : sources.entries()) {
                    String headerName = entry.getKey();
                    String headerValueExpr = entry.getValue();

                    // Each header value is parsed as its own expression, with a diagnostic that
                    // names the header.
                    PerspectiveExpression expression = parse(headerValueExpr, String.format("Header[%s]", headerName));

                    this.headers.put(headerName, new Header(lock, onValueChangedCallback, expression));

                }

            }

            @Override
            protected @Nonnull Collection<Header> getCollection() {
                return headers.values();
            }

            @Override
            protected @Nonnull Optional<Multimap<String, String>> getAndClearInternal() {
                return Optional.ofNullable(
                    headers.entries()
                        .stream()
                        .map(entry -> Pair.of(entry.getKey(), entry.getValue().getAndClear().orElse(null)))
                        .collect(Multimaps.toMultimap(
                            Map.Entry::getKey,
                            Map.Entry::getValue,
                            MultimapBuilder.hashKeys().arrayListValues()::build
                        ))
                );
            }


            class Header extends ExpressionDrivenStringValue {
                Header(
                    @Nonnull Object lock,
                    @Nonnull Runnable onValueChangedCallback,
                    @Nonnull PerspectiveExpression expression) {
                    super(lock, expression, onValueChangedCallback);
                }
            }
        }


        /**
         * Body driven by an expression whose value, of any type, is converted to a string, so a
         * number 5 is sent as the text 5.
         */
        private class DynamicBody extends ExpressionDrivenValue<String> {

            DynamicBody(@Nonnull Object lock, @Nonnull PerspectiveExpression expr, @Nonnull Runnable onValueChangedCallback) {
                super(lock, expr, onValueChangedCallback);
            }

            @Override
            protected boolean isValidValue(QualifiedValue value) {
                return HttpUriRequestBuilder.isValidBody(TypeUtilities.toString(value.getValue()));
            }

            @Override
            protected @Nonnull Optional<String> getAndClearInternal() {
               return Optional.ofNullable(TypeUtilities.toString(value.getValue()));
            }
        }



        /**
         * Authorization value from an expression. The configured type's name and a space are put
         * in front of it, so a type whose name is T with the value abc gives 'T abc'.
         */
        private class Auth extends ExpressionDrivenStringValue {

            private final HttpBindingConfig.AuthType type;


            Auth(
                @Nonnull Object lock,
                @Nonnull PerspectiveExpression expression,
                @Nonnull Runnable onValueChangedCallback,
                @Nonnull HttpBindingConfig.AuthType type
            ) {
                super(lock, expression, onValueChangedCallback);
                this.type = type;

            }

            @Override
            protected @Nonnull Optional<String> getAndClearInternal() {
                // An empty value stays empty, so no Authorization header is set when the
                // expression gives nothing.
                return super.getAndClearInternal().map(authValue -> type.name() + " " + authValue);
            }
        }

    }
}
