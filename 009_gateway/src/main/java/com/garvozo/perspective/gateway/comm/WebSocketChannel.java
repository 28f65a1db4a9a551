/*
 * Carries one browser tab's traffic for a Perspective session over a Jetty WebSocket, framing each
 * outgoing text message as "protocol:payload" and splitting incoming ones the same way. Jetty
 * drives the lifecycle: onConnect stores the socket and registers the channel with the session
 * collection, and onMessage routes each message either to the local socket-init reply or to the
 * session. onClose, or a fatal onError, tells the session to drop the channel. The nested
 * CloseEventDefinitions table names and describes close codes, both for close logs and for the
 * socket-init reply.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.MDC;

@WebSocket
public class WebSocketChannel implements MessageChannel {

    /**
     * Receives this channel's connect and disconnect notices, inbound messages and sent-byte
     * counts.
     */
    private final PerspectiveSessionCollection session;
    private final String project;
    private final String tabId;
    /**
     * Null until Jetty calls onConnect. send and close use it directly, so they must follow
     * onConnect; isOpen treats null as not open.
     */
    private Session socket;
    private final LoggerEx logger;
    /**
     * Set only by close() and cleared by onConnect, so it records a deliberate local close apart
     * from what the socket reports.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    WebSocketChannel(
        PerspectiveSessionCollection session,
        String project,
        String tabId
    ) {
        logger = LoggerEx.newBuilder().build("Perspective", "WebSocketChannel");
        this.session = session;
        this.project = project;
        this.tabId = tabId;
        logger.debugf("tab-id=%s", tabId);
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getPageId() {
        return tabId;
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isOpen();
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Sends a message over the socket, with a given protocol prefix
     */
    @Override
    public synchronized void send(String protocol, String payload) throws IOException {
        RemoteEndpoint remote = socket.getRemote();
        // Prefix and payload go out as two fragments of one text message, the second marked last,
        // so the peer gets "page:{...}" as a single message; synchronized keeps concurrent senders
        // from interleaving fragments.
        remote.sendPartialString(protocol + ":", false);
        remote.sendPartialString(payload, true);
        // Counts only the payload's characters; the protocol prefix and colon are not included.
        session.setRecentBytesSent((long) payload.length());
    }

    @Override
    public void close() {
        // The flag is set first so that a close callback triggered by socket.close() already sees
        // isClosed() as true.
        closed.set(true);
        socket.close();
    }

    @OnWebSocketConnect
    public void onConnect(Session socket) {
        // The socket is stored before the session is notified, so the session can send through
        // this channel at once; any earlier close flag is cleared.
        this.socket = socket;
        logger.debug("Websocket has established connection.");
        closed.set(false);
        session.notifyConnected(this);
    }

    @OnWebSocketMessage
    public void onMessage(Session client, String rawMessage) throws IOException {
        String protocol = null;

        // The protocol is the text before the first colon, e.g. "page" for "page:{...}"; with no
        // colon, or a colon at index 0, protocol stays null and the check below throws, as it does
        // for a blank prefix.
        int colon = rawMessage.indexOf(':');
        if (colon > 0) {
            protocol = rawMessage.substring(0, colon);
        }

        if (StringUtils.isBlank(protocol)) {
            throw new IOException("Protocol not found.");
        }

        // Skips "protocol:" so handlers read only the payload; for "page:{...}" it skips 5 chars
        // and the reader starts at "{".
        StringReader reader = new StringReader(rawMessage);
        long toSkip = protocol.length() + 1; // just read past the ":"
        if (reader.skip(toSkip) != toSkip) {
            throw new IOException("Unable to advance reader to start of message");
        }

        logger.debugf("Received message, protocol=%s, length=%d", protocol, rawMessage.length());

        // Errors inside the handlers are logged, not thrown, so only a missing protocol or a
        // failed skip reaches Jetty as an exception. The MDC entry tags this thread's log lines
        // with the protocol and is removed in finally so it can't carry over to the thread's next
        // message.
        try {
            MDC.put("protocol", protocol);

            // socket-init is answered by the channel itself; any other protocol goes to the
            // session with the already positioned reader.
            if(protocol.equals("socket-init")) {
                handleSocketInit();
            }
            else {
                session.receive(this, protocol, reader);
            }
        } catch (Throwable t) {
            logger.warn("Uncaught error handling message.", t);
        } finally {
            MDC.remove("protocol");
        }
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {

        Map<String, String> closeEventDefinitions = getCloseEventDefinitions(statusCode);

        reason = (reason == null || reason.equals("")) ? "No reason given" : reason;

        // 1000 and 1001 are normal endings and log at debug; any other code, e.g. 1006, logs a
        // warning. Either way the session is then told of the disconnect.
        if (statusCode == 1000 || statusCode == 1001) {
            logger.debugf("Websocket connection closed. code=%s, reason=%s, codeMeaning=%s, codeDescription=%s ",
                statusCode, reason, closeEventDefinitions.get("codeMeaning"), closeEventDefinitions.get("codeDescription"));
        }
        else {
            logger.warnf("Websocket connection closed unexpectedly. code=%s, reason=%s, codeMeaning=%s, codeDescription=%s ",
                statusCode, reason, closeEventDefinitions.get("codeMeaning"), closeEventDefinitions.get("codeDescription"));

        }
        session.notifyDisconnected(this);
    }

    @OnWebSocketError
    public void onError(final Throwable error) {
        // Only CloseException and EofException count as fatal and trigger the disconnect notice;
        // other errors are logged and the channel stays registered.
        if (error instanceof CloseException || error instanceof EofException) {
            logger.warnf("Websocket connection errored out irreversibly. Closing the session.", error);
            session.notifyDisconnected(this);
        } else {
            logger.warnf("Websocket connection errored out. Keeping session open.", error);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebSocketChannel that = (WebSocketChannel) o;

        // Equality and hashCode use the same five fields; since socket is among them, a channel's
        // hash before onConnect differs from its hash afterwards.
        return new EqualsBuilder()
            .append(session, that.session)
            .append(project, that.project)
            .append(tabId, that.tabId)
            .append(socket, that.socket)
            .append(logger, that.logger)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(session)
            .append(project)
            .append(tabId)
            .append(socket)
            .append(logger)
            .toHashCode();
    }

    /**
     * The reply's closeEventDefinitions property holds the whole code table as a JSON string, not
     * a nested object, so the client must parse that string again. Send failures are logged, not
     * propagated.
     */
    public void handleSocketInit() {
        JsonObject json = new JsonObject();
        Gson gson = new Gson();
        json.addProperty("closeEventDefinitions", getAllCloseEventDefinitionsAsJson());

        try {
            send("socket-init", gson.toJson(json));
        } catch (IOException ex) {
            logger.warnf("Unable to send socket-init message.", ex);
        }
    }

    /**
     * Never returns null: codes outside the table map to a fallback entry.
     */
    public Map<String, String> getCloseEventDefinitions(int code) {
        return CloseEventDefinitions.getCloseEventDefinition(code);
    }

    public String getAllCloseEventDefinitionsAsJson() {
        Gson gson = new Gson();
        return gson.toJson(CloseEventDefinitions.definitions);
    }

    /**
     * Static lookup from close code to a two-entry map keyed codeMeaning and codeDescription,
     * filled once for codes 1000 through 1015.
     */
    public static class CloseEventDefinitions {

        private CloseEventDefinitions() {
            throw new IllegalStateException("Utility class");
        }

        /**
         * Mutable and package-visible; getAllCloseEventDefinitionsAsJson serializes exactly this
         * map, so any entry added here also reaches clients.
         */
        static Map<Integer, Map<String, String>> definitions = new HashMap<>();

        static {
            definitions.put(1000, Map.of("codeDescription", "The connection successfully completed the purpose for which it was created.", "codeMeaning", "Normal Closure"));
            definitions.put(1001, Map.of("codeDescription", "The endpoint is going away, either because of a server failure or because the browser is navigating away from the page that opened the connection.", "codeMeaning", "Going Away"));
            definitions.put(1002, Map.of("codeDescription", "The endpoint is terminating the connection due to a protocol error.", "codeMeaning", "Protocol error"));
            definitions.put(1003, Map.of("codeDescription", "The connection is being terminated because the endpoint received data of a type it cannot accept. (For example, a text-only endpoint received binary data.)", "codeMeaning", "Unsupported Data"));
            definitions.put(1004, Map.of("codeDescription", "Reserved. A meaning might be defined in the future.", "codeMeaning", "Reserved"));
            definitions.put(1005, Map.of("codeDescription", "Reserved. Indicates that no status code was provided even though one was expected.", "codeMeaning", "No Status Rcvd"));
            definitions.put(1006, Map.of("codeDescription", "Reserved. Indicates that a connection was closed abnormally (that is, with no close frame being sent) when a status code is expected.", "codeMeaning", "Abnormal Closure"));
            definitions.put(1007, Map.of("codeDescription", "The endpoint is terminating the connection because a message was received that contained inconsistent data (e.g., non-UTF-8 data within a text message).", "codeMeaning", "Invalid frame payload data"));
            definitions.put(1008, Map.of("codeDescription", "The endpoint is terminating the connection because it received a message that violates its policy. This is a generic status code, used when codes 1003 and 1009 are not suitable.", "codeMeaning", "Policy Violation"));
            definitions.put(1009, Map.of("codeDescription", "The endpoint is terminating the connection because a data frame was received that is too large.", "codeMeaning", "Message Too Big"));
            definitions.put(1010, Map.of("codeDescription", "The client is terminating the connection because it expected the server to negotiate one or more extension, but the server didn't.", "codeMeaning", "Mandatory Ext."));
            definitions.put(1011, Map.of("codeDescription", "The server is terminating the connection because it encountered an unexpected condition that prevented it from fulfilling the request.", "codeMeaning", "Internal Error"));
            definitions.put(1012, Map.of("codeDescription", "The server is terminating the connection because it is restarting.", "codeMeaning", "Service Restart"));
            definitions.put(1013, Map.of("codeDescription", "The server is terminating the connection due to a temporary condition, e.g. it is overloaded and is casting off some of its clients.", "codeMeaning", "Try Again Later"));
            definitions.put(1014, Map.of("codeDescription", "The server was acting as a gateway or proxy and received an invalid response from the upstream server. This is similar to 502 HTTP Status Code.", "codeMeaning", "Bad Gateway"));
            definitions.put(1015, Map.of("codeDescription", "Reserved. Indicates that the connection was closed due to a failure to perform a TLS handshake (e.g., the server certificate can't be verified).", "codeMeaning", "TLS handshake"));
        }

        /**
         * For example, 1006 returns the Abnormal Closure entry, while 4000 returns the shared
         * "Code not defined" entry.
         */
        public static Map<String, String> getCloseEventDefinition(int code) {
            if(definitions.containsKey(code)) {
                return definitions.get(code);
            }
            else {
                return Map.of("codeDescription", "Code out of range.", "codeMeaning", "Code not defined");
            }
        }
    }
}
