/*
 * Routes each incoming message to the single handler registered for its protocol string,
 * deserialising the Reader payload with Gson into the handler's declared class first, and sends
 * outgoing messages by serialising a payload to JSON and writing it to a channel. Failures on
 * either side are logged rather than thrown: a missing handler, a handler exception, a failed
 * parse, a null channel or an IOException on send.
 */
package com.garvozo.perspective.gateway.session;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.model.MessageChannel;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.Validate;

/**
 * Sits on top of the message channel and facilitates sending / receiving "protocol"
 * driven communication between the client and server. These protocols are simply
 * a string to a single message handler.
 */
public class MessageProtocolDispatcher {

    private final Gson localGson;
    private final LoggerEx localLog;

    /**
     * Registering the same protocol again replaces the earlier handler, since put overwrites the
     * entry.
     */
    protected final Map<String, MessageHandler> handlers = new HashMap<>();

    public MessageProtocolDispatcher(Gson gson, LoggerEx log) {
        Validate.notNull(gson);
        Validate.notNull(log);

        this.localGson = gson;
        this.localLog = log;
    }

    public void receive(MessageChannel channel, String protocol, Reader payload) {
        MessageHandler handler = handlers.get(protocol);

        if (handler != null) {
            try {
                // Exceptions from the handler, including those thrown by the consumer itself, are
                // caught and logged so one bad message does not propagate out of receive.
                handler.handleMessage(channel, payload);
            } catch (Exception ex) {
                localLog.warnf("Uncaught error handling message. protocol=\"%s\"", protocol, ex);
            }
        } else {
            localLog.warnf("Received message for unknown protocol \"%s\"", protocol);
        }
    }

    /**
     * Passing Void.class as clazz skips parsing, and the handler then always receives null as its
     * value.
     */
    public <T> void register(String protocol, BiConsumer<MessageChannel, T> handler, Class<T> clazz) {
        handlers.put(protocol, new MessageHandler<>(handler, clazz));
    }

    public boolean handles(String protocol) {
        return handlers.containsKey(protocol);
    }

    protected void onFatalError(MessageChannel channel, String message) {
        onFatalError(channel, message, null);
    }

    protected void onFatalError(MessageChannel channel, String message, Throwable t) {
        if (t != null) {
            localLog.warnf("Session encountered fatal error: %s", message, t);
        } else {
            localLog.warnf("Session encountered fatal error: %s", message);
        }

        JsonObject json = new JsonObject();
        json.addProperty("message", message);

        // After logging, the client is told through the "fatal" protocol with a body of the form
        // {"message": "..."}.
        trySend(channel, "fatal", json);
    }

    public void trySend(MessageChannel channel, String protocol, JsonObject payload) {
        trySendInternal(channel, protocol, localGson.toJson(payload));
    }

    public void trySend(MessageChannel channel, String protocol, Object payload) {
        trySendInternal(channel, protocol, localGson.toJson(payload));
    }

    public void trySendInternal(MessageChannel channel, String protocol, String payload) {
        // With no channel the message is dropped with a warning rather than an exception.
        if (channel != null) {
            try {
                channel.send(protocol, payload);
            } catch (IOException ex) {
                localLog.warnf("Unable to send '%s' message.", protocol, ex);
            }
        } else {
            localLog.warnf("Unable to send '%s' message: no channel.", protocol);
        }
    }

    private class MessageHandler<T> {
        final BiConsumer<MessageChannel, T> handler;
        final Class<T> clazz;

        MessageHandler(BiConsumer<MessageChannel, T> handler, Class<T> clazz) {
            this.handler = handler;
            this.clazz = clazz;
        }

        @SuppressWarnings("unchecked")
        void handleMessage(MessageChannel channel, Reader payload) {
            T value = null;

            // When parsing fails the error is logged and value stays null, yet the handler still
            // runs with null, so handlers must tolerate a null value.
            if (clazz != Void.class) {
                try {
                    value = localGson.fromJson(payload, clazz);
                } catch (Exception e) {
                    localLog.errorf("Caught exception while attempting to deserialize payload to '%s.", clazz.getSimpleName(), e);
                }
            }

            // Logs only the payload's class name, or "null", not its content.
            localLog.tracef("Received message. payload='%s'", value == null ? "null" : value.getClass().getSimpleName());
            handler.accept(channel, value);
        }
    }

}
