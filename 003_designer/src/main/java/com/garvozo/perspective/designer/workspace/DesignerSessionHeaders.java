package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Attaches the Designer's gateway session to outgoing browser requests.
 * The session cookie is the value sent, so only requests bound for a known
 * gateway address are tagged, to keep the session token from being sent to third parties.
 */
public final class DesignerSessionHeaders {
    private static final LoggerEx log = LoggerEx.newBuilder().build(DesignerSessionHeaders.class);

    /**
     * Header name used on every outgoing gateway request; the value is the gateway session cookie.
     */
    public static final String DESIGNER_SESSION_ID_HEADER = "designer-session-id";

    private DesignerSessionHeaders() {
    }

    public static BeforeStartTransactionCallback.Response beforeStartTransaction(BeforeStartTransactionCallback.Params params) {
        // Every gateway lookup is guarded; resolving to null simply means no
        // designer-session-id header is sent.
        var connection = GatewayConnectionManager.getInstance();
        String sessionId = resolveSessionId(
            params.urlRequest().url(),
            gatewayAddresses(connection),
            () -> {
                GatewayInterface gatewayInterface = connection.getGatewayInterface();
                return gatewayInterface == null ? null : gatewayInterface.getCookie();
            }
        );

        if (sessionId == null) {
            return BeforeStartTransactionCallback.Response.proceed();
        }

        // Copies the incoming headers so the original set is kept and only the session header is
        // added; the override replaces the whole header list.
        List<HttpHeader> headers = new ArrayList<>(params.httpHeaders());
        headers.add(HttpHeader.of(DESIGNER_SESSION_ID_HEADER, sessionId));
        return BeforeStartTransactionCallback.Response.override(headers);
    }

    /**
     * The current Gateway address followed by all known Gateway addresses of the connection.
     */
    static List<HttpURL> gatewayAddresses(GatewayConnection connection) {
        // Order matters only for lookup speed: the current address is checked first, then all
        // known ones, so duplicates are harmless.
        var addresses = new ArrayList<HttpURL>();

        // Each lookup is caught separately so a failure reading the current address still lets the
        // known addresses be used, and vice versa; an empty list means no request is tagged.
        try {
            HttpURL currentAddress = connection.getGatewayAddress();
            if (currentAddress != null) {
                addresses.add(currentAddress);
            }
        } catch (Exception e) {
            log.debug("Unable to resolve the current Gateway address.", e);
        }

        try {
            addresses.addAll(connection.getAllAddresses());
        } catch (Exception e) {
            log.debug("Unable to resolve the known Gateway addresses.", e);
        }

        return addresses;
    }

    /**
     * Resolves the designer-session-id header value, or {@code null} if the header should not
     * be sent: the request is not bound to a gateway, there is no usable session, or the
     * session could not be read.
     */
    static @Nullable String resolveSessionId(
        @Nullable String requestUrl,
        List<HttpURL> gatewayAddresses,
        Supplier<@Nullable String> sessionCookieSource
    ) {
        // Any exception, including one thrown by the cookie supplier, yields null so the browser
        // request always proceeds rather than failing.
        try {
            if (!isBoundToGateway(requestUrl, gatewayAddresses)) {
                return null;
            }
            // The cookie is read only after the URL matches a gateway, so no session lookup
            // happens for third-party requests.
            String sessionId = sessionCookieSource.get();
            // A blank cookie is treated the same as no session; sending an empty header value is
            // never done.
            if (sessionId == null || sessionId.isBlank()) {
                return null;
            }
            return sessionId;
        } catch (Exception e) {
            log.debug("Unable to attach the designer-session-id header; proceeding without it.", e);
            return null;
        }
    }

    static boolean isBoundToGateway(@Nullable String requestUrl, List<HttpURL> gatewayAddresses) {
        if (requestUrl == null || gatewayAddresses.isEmpty()) {
            return false;
        }

        URI uri;
        try {
            uri = new URI(requestUrl);
        } catch (URISyntaxException e) {
            return false;
        }

        // URIs without a host, such as data: or file: URLs, are never treated as gateway requests.
        String requestHost = uri.getHost();
        if (requestHost == null) {
            return false;
        }

        // URI.getPort() returns -1 when no port was written; fall back to the scheme default.
        int requestPort = uri.getPort();
        if (requestPort == -1) {
            requestPort = defaultPort(uri.getScheme());
        }

        // Match on host and on either the HTTP or HTTPS port of the address.
        for (HttpURL address : gatewayAddresses) {
            // Host comparison ignores case but is textual, so a hostname and its IP address do not
            // match each other.
            if (requestHost.equalsIgnoreCase(address.getAddress())
                && (requestPort == address.getHttpPort() || requestPort == address.getHttpsPort())) {
                return true;
            }
        }

        return false;
    }

    private static int defaultPort(@Nullable String scheme) {
        if (scheme == null) {
            return -1;
        }
        // Locale.ROOT keeps lowercasing stable under locales with special case rules.
        return switch (scheme.toLowerCase(Locale.ROOT)) {
            case "http", "ws" -> 80;
            case "https", "wss" -> 443;
            default -> -1;
        };
    }
}
