/*
 * Carries one HTTP request's parameters, built by HttpBinding's Request on each poll, and turns
 * them into an Apache HttpClient request. HttpBinding.execute calls buildRequest, then sends the
 * result through getHttpClient with getHttpClientContext. Any null parameter is simply left off
 * the request.
 */
package com.garvozo.perspective.gateway.binding.http;

import com.google.common.collect.Multimap;
import com.garvozo.perspective.gateway.api.PerspectiveContext;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class HttpUriRequestBuilder {
    private final PerspectiveContext context;
    private final HttpClientContext httpClientContext;
    public final boolean areCookiesEnabled;
    public final int connectTimeout;
    public final int socketTimeout;

    private final String method; // GET, POST, PUT, DELETE, ETC
    private final String uri;
    private final Multimap<String, String> headers;
    /**
     * jsonBody and plainBody are alternatives; Request fills at most one of them.
     */
    private final String jsonBody;
    private final String plainBody;
    private final String auth;


    HttpUriRequestBuilder(
        PerspectiveContext context,
        HttpClientContext httpClientContext,
        boolean areCookiesEnabled,
        int connectTimeout,
        int socketTimeout,
        String method,
        String uri,
        Multimap<String, String> headers,
        String jsonBody,
        String plainBody,
        String auth) {

        this.context = context;
        this.httpClientContext = httpClientContext;
        this.areCookiesEnabled = areCookiesEnabled;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.jsonBody = jsonBody;
        this.plainBody = plainBody;
        this.auth = auth;
    }

    /**
     * Applies the URI, headers, body and auth in that order; if both bodies were set, the later
     * setEntity call would win. JSON bodies go out as application/json and plain ones as UTF-8
     * text. Auth comes last and replaces any configured Authorization header.
     */
    public HttpUriRequest buildRequest() {
        RequestBuilder builder = RequestBuilder.create(method);

        if (uri != null) {
            builder.setUri(uri);
        }
        if (headers != null) {
            headers.forEach(builder::addHeader);
        }
        if (jsonBody != null) {
            builder.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        }
        if (plainBody != null) {
            builder.setEntity(new StringEntity(plainBody, StandardCharsets.UTF_8));
        }
        if (auth != null) {
            builder.removeHeaders(HttpHeaders.AUTHORIZATION)
                .setHeader(HttpHeaders.AUTHORIZATION, auth);
        }
        return builder.build();
    }

    public HttpClientContext getHttpClientContext() {
        return this.httpClientContext;
    }

    @Nonnull
    public HttpClient getHttpClient() {
        return context.getGatewayContext().getHttpClientManager().getHttpClient();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpUriRequestBuilder that = (HttpUriRequestBuilder) o;
        return areCookiesEnabled == that.areCookiesEnabled && connectTimeout == that.connectTimeout && socketTimeout == that.socketTimeout && Objects.equals(method, that.method) && Objects.equals(uri, that.uri) && Objects.equals(headers, that.headers) && Objects.equals(jsonBody, that.jsonBody) && Objects.equals(plainBody, that.plainBody) && Objects.equals(auth, that.auth);
    }

    @Override
    public int hashCode() {
        return Objects.hash(areCookiesEnabled, connectTimeout, socketTimeout, method, uri, headers, jsonBody, plainBody, auth);
    }

    /**
     * Reports whether the text can be wrapped as a UTF-8 StringEntity; any exception from the
     * constructor means invalid.
     */
    public static boolean isValidBody(String str) {
        try {
            new StringEntity(str, StandardCharsets.UTF_8);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
