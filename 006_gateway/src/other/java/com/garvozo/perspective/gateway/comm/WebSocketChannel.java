/*
 * Adapts a Jetty WebSocket connection to the MessageChannel interface for one browser tab of a
 * session collection. Jetty drives the lifecycle through the annotated callbacks. onConnect stores
 * the socket and reports the channel as connected. onMessage splits each text message into a
 * protocol name and a body reader and hands them to the session collection. onClose, or a terminal
 * error, reports the channel disconnected. Outbound messages go through send, which writes the
 * same protocol-prefixed format and serializes senders with a lock. The nested table of WebSocket
 * close codes feeds both the close logging and the socket-init reply, which ships the whole table
 * to the client.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.MessageChannelException;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.exceptions.CloseException;
import org.slf4j.MDC;

/**
 * Each instance holds one socket and one tab id, so it stands for a single connection of one tab.
 */
@WebSocket
public class WebSocketChannel implements MessageChannel {

    private final PerspectiveSessionCollection session;
    private final String project;
    private final String tabId;
    /**
     * Null until Jetty calls onConnect; isOpen checks for that, but send and close use it directly
     * and so require onConnect to have run first.
     */
    private Session socket;
    private final LoggerEx logger = LoggerEx.newBuilder().build("Perspective", "WebSocketChannel");
    /**
     * Set by close and cleared again by onConnect, so it records an explicit close request rather
     * than the socket's real state, which isOpen reports.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Held for the whole of send so that the two fragments of one message are never interleaved
     * with fragments of another message.
     */
    private final Lock lock = new ReentrantLock();

    WebSocketChannel(PerspectiveSessionCollection session, String project, String tabId) {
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

    @Override
    public void send(String protocol, String payload) throws MessageChannelException {
        lock.lock();

        try {

            Callback.Completable callback = new Callback.Completable();

            // Each message goes out as two fragments of one text message: first the protocol name
            // plus a colon, marked not final, then the payload, marked final. The payload write
            // starts only from the success callback of the first write, and a failed first write
            // fails the shared callback directly, so the fragments stay in order; protocol "page"
            // with payload "{}" reaches the client as "page:{}".
            socket.sendPartialText(protocol + ":", false, Callback.from(
                () -> socket.sendPartialText(payload, true, callback),
                callback::fail
            ));
            // Blocks until the final fragment completes or either write fails; a failure surfaces
            // here as an exception and is rewrapped below as MessageChannelException.
            callback.join();
            // Records payload.length(), the payload's character count without the protocol prefix,
            // and only after the send has succeeded.
            session.setRecentBytesSent(payload.length());
        } catch (Exception e) {
            throw new MessageChannelException("Unable to send message", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        // The flag is set before the socket is closed, so isClosed reports true even if
        // socket.close throws.
        closed.set(true);
        socket.close();
    }

    @OnWebSocketOpen
    public void onConnect(Session socket) {
        this.socket = socket;

        logger.debug("Websocket has established connection.");

        // Resets any earlier close request so isClosed is false once a connection exists, before
        // the session collection is told this channel is live.
        closed.set(false);
        session.notifyConnected(this);
    }

    @OnWebSocketMessage
    public void onMessage(Session client, String rawMessage) throws IOException {

        String protocol = null;
        int colon = rawMessage.indexOf(':');
        // Only a colon after at least one character yields a protocol; a message that starts with
        // a colon or has none leaves protocol null and is rejected below, as is a whitespace-only
        // name such as "  :x".
        if (colon > 0) {
            protocol = rawMessage.substring(0, colon);
        }
        if (StringUtils.isBlank(protocol)) {
            throw new IOException("Protocol not found.");
        }

        // The body is passed on as a reader positioned just past the colon rather than as a
        // substring; for "page-load:{...}" the protocol is "page-load" and 10 characters are
        // skipped, so the reader starts at the "{".
        StringReader reader = new StringReader(rawMessage);
        long toSkip = protocol.length() + 1;
        if (reader.skip(toSkip) != toSkip) {
            throw new IOException("Unable to advance reader to start of message");
        }

        logger.debugf("Received message, protocol=%s, length=%d", protocol, rawMessage.length());

        try {
            // The protocol is put in the logging diagnostic context while the message is handled,
            // so the handler's log lines carry it; the finally block removes it so it does not
            // leak into later log lines on the same thread.
            MDC.put("protocol", protocol);

            // A socket-init request is answered here with the close-code table; every other
            // protocol is dispatched to the session collection together with this channel.
            if (protocol.equals("socket-init")) {
                handleSocketInit();
            } else {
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

        // A null or empty close reason is replaced so the log line always has text.
        reason = reason != null && !reason.isEmpty() ? reason : "No reason given";

        // Codes 1001 and 1000 are expected, normal closures
        if (statusCode == 1001 || statusCode == 1000) {
            logger.debugf(
                    "Websocket connection closed. code=%s, reason=%s, codeMeaning=%s, codeDescription=%s ",
                    statusCode,
                    reason,
                    closeEventDefinitions.get("codeMeaning"),
                    closeEventDefinitions.get("codeDescription")
            );
        } else {
            logger.warnf(
                    "Websocket connection closed unexpectedly. code=%s, reason=%s, codeMeaning=%s, codeDescription=%s ",
                    statusCode,
                    reason,
                    closeEventDefinitions.get("codeMeaning"),
                    closeEventDefinitions.get("codeDescription")
            );
        }
        // Every close, normal or not, reports the channel as disconnected to the session
        // collection.
        session.notifyDisconnected(this);
    }

    @OnWebSocketError
    public void onError(Throwable error) {
        // Both these error throwables mean the same: Connection was closed, but we got an error first
        if (error instanceof CloseException || error instanceof EofException) {
            logger.warnf("Websocket connection errored out irreversibly. Closing the session.", error);
            session.notifyDisconnected(this);
        } else {
            // For other errors that aren't inherently unrecoverable do not close the session.
            // However, we should log the error so we know it happened.
            logger.warnf("Websocket connection errored out. Keeping session open.", error);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebSocketChannel that = (WebSocketChannel) o;
        // Equality and hashCode use the same five fields, so a change here must be mirrored there;
        // the closed flag and the lock are not compared, and the socket is, which is assigned in
        // onConnect.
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
     * Sends the close event definitions out on init
     */
    public void handleSocketInit() {
        JsonObject json = new JsonObject();
        Gson gson = new Gson();

        // The definitions map is first turned into a JSON string and then added as a string
        // property, so the client receives closeEventDefinitions as a JSON-encoded string inside
        // the outer object, not as a nested object.
        json.addProperty("closeEventDefinitions", getAllCloseEventDefinitionsAsJson());
        try {
            // Goes through the same send path as any other message, so the reply is framed as
            // "socket-init:" followed by the JSON; a failed send is only logged.
            send("socket-init", gson.toJson(json));
        } catch (Exception ex) {
            logger.warnf("Unable to send socket-init message.", ex);
        }
    }

    /**
     * Get close event definitions
     * @param code A websocket close code
     * @return Map A map of the corresponding definition and meaning for a close code
     */
    public Map<String, String> getCloseEventDefinitions(int code) {
        return CloseEventDefinitions.getCloseEventDefinition(code);
    }

    /**
     * Get all close event definitions as a JSON string
     * @return JSON string of all close event definitions
     */
    public String getAllCloseEventDefinitionsAsJson() {
        Gson gson = new Gson();
        // Serializes the full code table afresh on each call.
        return gson.toJson(CloseEventDefinitions.definitions);
    }

    /**
     * Class to hold the close event definitions and meanings
     */
    public static class CloseEventDefinitions {
        /**
         * Keyed by WebSocket close status code, each entry maps codeMeaning to a short name and
         * codeDescription to an explanation; in this code only the static block writes to it.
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
         * Throwing from the private constructor stops even reflective instantiation; the class is
         * used only through its static members.
         */
        private CloseEventDefinitions() {
            throw new IllegalStateException("Utility class");
        }

        /**
         * Codes outside the table, such as 4000, get a fallback map with the same two keys, so
         * callers can read codeMeaning and codeDescription without a null check.
         */
        public static Map<String, String> getCloseEventDefinition(int code) {
            if (definitions.containsKey(code)) {
                return definitions.get(code);
            } else {
                return Map.of("codeDescription", "Code out of range.", "codeMeaning", "Code not defined");
            }
        }
    }
}
