package com.garvozo.perspective.gateway.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.model.MessageChannel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageProtocolDispatcherTest {

    static class Ping {
        int id;
    }

    /** Records what is sent; sending "fail" throws as a broken socket would. */
    private static class Recorder implements MessageChannel {
        final List<String> sent = new ArrayList<>();

        public String getProject() { return "example"; }
        public String getPageId() { return "page"; }
        public boolean isOpen() { return true; }
        public boolean isClosed() { return false; }
        public void close() { }

        public void send(String messageType, String payload) throws IOException {
            if (messageType.equals("fail")) {
                throw new IOException("closed");
            }
            sent.add(messageType + ":" + payload);
        }
    }

    private final MessageProtocolDispatcher dispatcher =
        new MessageProtocolDispatcher(new Gson(), LoggerEx.newBuilder().build("test"));

    @Test
    void payloadsReachTheirProtocolsHandlerAndFailuresStayThere() {
        List<Object> received = new ArrayList<>();
        dispatcher.register("ping", (channel, ping) -> received.add(ping == null ? null : ping.id), Ping.class);
        dispatcher.register("boom", (channel, nothing) -> { throw new IllegalStateException("handler"); }, Void.class);
        Recorder channel = new Recorder();

        dispatcher.receive(channel, "ping", new StringReader("{\"id\":7}"));
        dispatcher.receive(channel, "ping", new StringReader("{not json"));
        dispatcher.receive(channel, "boom", new StringReader("ignored"));
        dispatcher.receive(channel, "unknown", new StringReader("{}"));

        assertEquals(Arrays.asList(7, null), received);
    }

    @Test
    void sendsFrameTheProtocolWithItsJsonAndSwallowSocketErrors() {
        Recorder channel = new Recorder();
        JsonObject payload = new JsonObject();
        payload.addProperty("message", "bye");

        dispatcher.trySend(channel, "fatal", payload);
        dispatcher.trySend(channel, "fail", payload);
        dispatcher.trySend(null, "fatal", payload);

        assertEquals(List.of("fatal:{\"message\":\"bye\"}"), channel.sent);
    }
}
