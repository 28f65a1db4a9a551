/*
 * Runs a designer edit session against a StandInGateway over the example project and collects the
 * binding values it is sent. editView starts a new gateway and lets a test register a transform on
 * the GatewayHook before any socket opens. It then opens the designer socket through
 * GatewayStartTest, sends the view, waits for design-session-ready, and starts the client and the
 * view. Every client-value-update for Edited@D is flattened into a map until the test's predicate
 * holds or ten seconds pass. The tests then check those values, how often transforms started and
 * what they were given.
 */
package com.garvozo.perspective.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.host.StandInGateway;
import com.garvozo.perspective.gateway.api.Transform;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;

/**
 * A designer edits a view in the stand-in gateway (the handshake of GatewayStartTest, then designer-view-init,
 * client-start and view-start) and receives the values of the view's bindings.
 */
class DesignSessionBindingsTest {

    /** A view whose root holds the container Inner (address 0:0), which holds the label Label (0:0:0). */
    private static String view(String viewPropConfig, String innerPropConfig, String labelPropConfig) {
        // Every test view has view-level custom.x set to 0, which the property bindings read; each
        // propConfig argument is spliced inside braces, so it is a member list and may be empty.
        return "{\"custom\":{\"x\":0},\"propConfig\":{" + viewPropConfig + "},\"root\":{\"type\":\"ia.container.flex\","
            + "\"meta\":{\"name\":\"root\"},\"children\":[{\"type\":\"ia.container.flex\",\"meta\":{\"name\":\"Inner\"},"
            + "\"propConfig\":{" + innerPropConfig + "},\"children\":[{\"type\":\"ia.display.label\",\"meta\":{\"name\":\"Label\"},\"props\":{\"text\":\"\"},"
            + "\"propConfig\":{" + labelPropConfig + "}}]}]}}";
    }

    /**
     * Reads view.custom.x through the count transform, so each binding that uses it adds one
     * transform startup.
     */
    private static final String COUNTED_PROPERTY_BINDING =
        "{\"binding\":{\"type\":\"property\",\"config\":{\"path\":\"view.custom.x\"},\"transforms\":[{\"type\":\"count\"}]}}";

    @Test
    void viewAndComponentBindingsStartOnceAndSendTheirValues() throws Exception {
        AtomicInteger starts = new AtomicInteger();
        // Three bindings use count: the view's expression 6 * 7 into custom.x, and Inner's
        // custom.y and Label's props.text, both reading custom.x; so 42 reaches the label, and a
        // total of three startups means no binding restarted when its input changed from 0 to 42.
        Map<String, JsonElement> values = editView(
            view("\"custom.x\":{\"binding\":{\"type\":\"expr\",\"config\":{\"expression\":\"6 * 7\"},\"transforms\":[{\"type\":\"count\"}]}}",
                "\"custom.y\":" + COUNTED_PROPERTY_BINDING, "\"props.text\":" + COUNTED_PROPERTY_BINDING),
            hook -> hook.getContext().getBindingRegistry().registerTransform("count", (context, config) -> new Transform() {
                @Override
                public void startup() {
                    starts.incrementAndGet();
                }

                @Override
                public CompletableFuture<QualifiedValue> transform(QualifiedValue input) {
                    return CompletableFuture.completedFuture(input);
                }
            }),
            received -> received.containsKey(":custom.x") && String.valueOf(received.get("0:0:0:props.text")).equals("42"));

        assertEquals(42, values.get(":custom.x").getAsInt());
        assertEquals(42, values.get("0:0:0:props.text").getAsInt());
        assertEquals(3, starts.get());
    }

    @Test
    void structureBindingWaitsForItsExpressionsBeforeItsFirstValue() throws Exception {
        List<QualifiedValue> inputs = new CopyOnWriteArrayList<>();
        // The record transform keeps every input it sees, in order.
        editView(view("", "", "\"props.text\":{\"binding\":{\"type\":\"expr-struct\",\"config\":{\"struct\":{\"a\":\"6 * 7\"}},"
                + "\"transforms\":[{\"type\":\"record\"}]}}"),
            hook -> hook.getContext().getBindingRegistry().registerTransform("record", (context, config) -> input -> {
                inputs.add(input);
                return CompletableFuture.completedFuture(input);
            }),
            received -> received.containsKey("0:0:0:props.text"));

        // The first input must already hold a evaluated as 42; the struct value is a map from
        // member name to QualifiedValue, so a is unwrapped twice.
        assertEquals(42, ((Number) ((QualifiedValue) ((Map<?, ?>) inputs.get(0).getValue()).get("a")).getValue()).intValue());
    }

    @Test
    void httpBindingWithoutAuthReadsTheServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; the server
        // listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/answer", exchange -> {
            // The reply reports 1 or 0 for whether an Authorization header arrived, so the test
            // can check that none was sent.
            byte[] body = ("{\"answer\":42,\"auth\":" + (exchange.getRequestHeaders().containsKey("Authorization") ? 1 : 0) + "}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The escapes put quotes around the URL inside the view JSON, so the binding's url
            // config holds the address as a quoted string.
            String url = "\\\"http://127.0.0.1:" + server.getAddress().getPort() + "/answer\\\"";
            Map<String, JsonElement> values = editView(
                view("", "", "\"props.text\":{\"binding\":{\"type\":\"http\",\"config\":{\"request\":{\"url\":\"" + url + "\",\"method\":\"GET\"}}}}"),
                hook -> { }, received -> received.containsKey("0:0:0:props.text"));

            JsonObject answer = values.get("0:0:0:props.text").getAsJsonObject();
            // Numbers in the HTTP reply come back wrapped in objects with a $v member.
            assertEquals(42, answer.getAsJsonObject("answer").get("$v").getAsInt());
            assertEquals(0, answer.getAsJsonObject("auth").get("$v").getAsInt());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Lets a designer edit the view in the stand-in gateway over the example project until the values it was sent
     * (keyed "address:tree.property", the view's address being empty) satisfy {@code done}, or ten seconds pass.
     */
    private static Map<String, JsonElement> editView(String viewJson, Consumer<GatewayHook> beforeStart,
                                                     Predicate<Map<String, JsonElement>> done) throws Exception {
        // A new gateway per call over the normalized absolute path of the example project;
        // start(0) returns the port it actually bound.
        StandInGateway gateway = new StandInGateway(Paths.get("../stubs/projects/example").toAbsolutePath().normalize(),
            GatewayHook.class.getName());
        int port = gateway.start(0);
        // Runs before the socket opens, so transforms registered here already exist when the
        // bindings start.
        beforeStart.accept((GatewayHook) gateway.getHook());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Map<String, JsonElement> values = new HashMap<>();
        WebSocketClient ws = new WebSocketClient();
        ws.start();
        try {
            // received collects every text message of the socket; Edited names the view here and
            // in view-start, and with mount path D its values arrive under Edited@D.
            Session socket = GatewayStartTest.openDesignerSocket(ws, port, "Edited", received);
            socket.getRemote().sendString("designer-view-init:{\"viewConfig\":" + viewJson + "}");
            String ready;
            // Drops messages until design-session-ready; ten seconds without a message end the
            // loop with ready null, and the test then fails later for lack of values.
            do {
                ready = received.poll(10, TimeUnit.SECONDS);
            } while (ready != null && !ready.startsWith("design-session-ready:"));
            socket.getRemote().sendString("client-start:{}");
            socket.getRemote().sendString("view-start:{\"resourcePath\":\"Edited\",\"mountPath\":\"D\",\"params\":{}}");
            // One deadline for the whole collection; each poll waits at most 100 ms, so the
            // predicate is rechecked often.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!done.test(values) && System.nanoTime() < end) {
                String message = received.poll(100, TimeUnit.MILLISECONDS);
                // The payload is everything after the first colon, so the protocol name is cut
                // off; values are nested by component address, then tree (props, custom), then
                // property, giving keys such as 0:0:0:props.text, or :custom.x for the view
                // itself.
                if (message != null && message.startsWith("client-value-update:") && message.contains("\"Edited@D\"")) {
                    JsonObject view = JsonParser.parseString(message.substring(message.indexOf(':') + 1)).getAsJsonObject()
                        .getAsJsonObject("values").getAsJsonObject("views").getAsJsonObject("Edited@D");
                    for (Map.Entry<String, JsonElement> element : view.entrySet()) {
                        for (Map.Entry<String, JsonElement> tree : element.getValue().getAsJsonObject().entrySet()) {
                            for (Map.Entry<String, JsonElement> property : tree.getValue().getAsJsonObject().entrySet()) {
                                // The $ member of a tree is not a property and is skipped; a
                                // property with $v is stored as that value, otherwise as the whole
                                // object, as with the HTTP binding's reply.
                                if (!property.getKey().equals("$")) {
                                    JsonObject node = property.getValue().getAsJsonObject();
                                    values.put(element.getKey() + ":" + tree.getKey() + "." + property.getKey(),
                                        node.has("$v") ? node.get("$v") : node);
                                }
                            }
                        }
                    }
                }
            }
            socket.close();
        } finally {
            // Stopped in finally so a failed wait still stops the client and frees the gateway's
            // port.
            ws.stop();
            gateway.stop();
        }
        // Holds the latest value for each key, since later updates overwrite earlier ones.
        return values;
    }
}
