/*
 * Routes incoming messages to callbacks keyed by a protocol string, and serializes outgoing
 * payloads with the shared Gson before sending them on a channel. register pairs a callback with a
 * target class; receive looks up that pair, the handler deserializes the Reader payload into the
 * class and invokes the callback. Failures in handling or sending are logged rather than thrown to
 * the caller. onFatalError reuses the send path to push a "fatal" message carrying the error text.
 */
package com.garvozo.perspective.gateway.session;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.model.MessageChannel;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.Validate;

public class MessageProtocolDispatcher {

    private final Gson localGson;

    private final LoggerEx localLog;

    /**
     * Keyed by protocol; registering the same protocol again replaces the earlier handler, and
     * handles() reports only whether a key exists.
     */
    protected final Map<String, MessageHandler<?>> handlers;

    public MessageProtocolDispatcher(Gson gson, LoggerEx log) {
        this.handlers = new HashMap<>();

        Validate.notNull(gson);
        Validate.notNull(log);
        localGson = gson;
        localLog = log;
    }

    public void receive(MessageChannel channel, String protocol, Reader payload) {
        MessageHandler<?> handler = handlers.get(protocol);
        if (handler != null) {
            try {
                // Exceptions thrown by the registered callback are caught here, so a failing
                // handler only produces a warning and receive returns normally.
                handler.handleMessage(channel, payload);
            } catch (Exception ex) {
                localLog.warnf("Uncaught error handling message. protocol=\"%s\"", protocol, ex);
            }
        } else {
            localLog.warnf("Received message for unknown protocol \"%s\"", protocol);
        }
    }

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
        // Sends a payload shaped like {"message": "<text>"} under the "fatal" protocol; if the
        // channel is null or sending fails, this is only logged.
        trySend(channel, "fatal", json);
    }

    public void trySend(MessageChannel channel, String protocol, JsonObject payload) {
        trySendInternal(channel, protocol, localGson.toJson(payload));
    }

    /**
     * Callers whose argument has the static type JsonObject get the other overload; both serialize
     * through the same Gson and differ only in the parameter type.
     */
    public void trySend(MessageChannel channel, String protocol, Object payload) {
        trySendInternal(channel, protocol, localGson.toJson(payload));
    }

    public void trySendInternal(MessageChannel channel, String protocol, String payload) {
        if (channel != null) {
            try {
                channel.send(protocol, payload);
            } catch (Exception ex) {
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

        void handleMessage(MessageChannel channel, Reader payload) {
            T value = null;
            // Void.class marks a handler that takes no payload; the reader is not consumed and the
            // callback receives null.
            if (clazz != Void.class) {
                try {
                    // If parsing throws, value stays null and the callback still runs with null,
                    // so every callback must accept a null value.
                    value = localGson.fromJson(payload, clazz);
                } catch (Exception e) {
                    localLog.errorf(
                        "Caught exception while attempting to deserialize payload to '%s.",
                        clazz.getSimpleName(),
                        e
                    );
                }
            }
            localLog.tracef("Received message. payload='%s'", value == null ? "null" : value.getClass().getSimpleName());
            handler.accept(channel, value);
        }
    }
}
