/*
 * Boots GatewayHook inside a StandInGateway over the example project, then drives it over HTTP and
 * a Jetty websocket client. The first test fetches the client page, opens a designer socket to a
 * view in a folder and waits for the socket-init reply. It then subscribes to the module's event
 * bus just before stopping, to see the shutdown event posted. The second test rewrites the
 * extracted icon library and its digest file, then runs a fresh IconManagerImpl setup to see which
 * content wins. openDesignerSocket first asks for a designer session, then sends a hello with that
 * session to get a token, then opens the upgrade carrying both.
 */
package com.garvozo.perspective.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.host.StandInGateway;
import com.garvozo.perspective.gateway.assets.icons.IconManagerImpl;
import com.garvozo.perspective.gateway.event.ModuleShutdownEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;

/**
 * Starts the module in the stand-in host over the example project: a route, a designer's websocket and shutdown.
 */
class GatewayStartTest {

    @Test
    void startsServesAndShutsDown() throws Exception {
        StandInGateway gateway = new StandInGateway(Paths.get("../stubs/projects/example").toAbsolutePath().normalize(),
            GatewayHook.class.getName());
        // Every later URL uses the port that start returns, not the 0 passed in.
        int port = gateway.start(0);
        String base = "http://127.0.0.1:" + port;
        HttpClient http = HttpClient.newHttpClient();

        // the client page route builds the page for the example project
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "/data/perspective/client/example/"))
            .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("\"projectName\": \"example\""), page.body());
        assertTrue(page.body().contains("/data/perspective/themes/light.css"), page.body());

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient ws = new WebSocketClient();
        ws.start();
        try {
            // a view inside a folder: its page id's slash is encoded in one path segment
            Session socket = openDesignerSocket(ws, port, "Pumps%2FDetail", received);
            socket.getRemote().sendString("socket-init:{}");
            String answer;
            // Messages other than the socket-init reply are skipped. Once no message arrives for
            // 10 seconds, poll gives null, which ends the loop and fails the assertion with
            // "null".
            do {
                answer = received.poll(10, TimeUnit.SECONDS);
            } while (answer != null && !answer.startsWith("socket-init:"));
            assertTrue(answer != null && answer.contains("closeEventDefinitions"), String.valueOf(answer));
            socket.close();
        } finally {
            ws.stop();
        }

        // The flag is read only after stop returns, so the assertion passes only if the event
        // reaches this subscriber before stop completes.
        AtomicBoolean shutdownPosted = new AtomicBoolean();
        ((GatewayHook) gateway.getHook()).getContext().getEventBus().register(new Object() {
            @Subscribe
            public void onShutdown(ModuleShutdownEvent event) {
                shutdownPosted.set(true);
            }
        });
        gateway.stop();
        assertTrue(shutdownPosted.get());
    }

    @Test
    void assetSetupUpdatesUntouchedAssetsAndKeepsEditedOnes() throws Exception {
        StandInGateway gateway = new StandInGateway(Paths.get("../stubs/projects/example").toAbsolutePath().normalize(),
            GatewayHook.class.getName());
        gateway.start(0);
        try {
            // The library is read after start, so this is the content that start extracted into
            // the data directory.
            Path modules = gateway.getContext().getSystemManager().getDataDir().toPath().resolve("modules/com.garvozo.perspective");
            Path library = modules.resolve("icons/material.svg");
            String shipped = Files.readString(library);
            // an earlier version's default, untouched since it was extracted: the next setup brings the shipped one
            Files.writeString(library, "<svg>old</svg>");
            // The digest file maps a file name to the Base64 SHA-256 of its contents. Storing the
            // digest of the old content makes the file look exactly as extracted, which is the
            // untouched case.
            Files.writeString(modules.resolve("icons.digest.json"),
                "{\"material.svg\": \"" + Base64.getEncoder().encodeToString(DigestUtils.sha256("<svg>old</svg>")) + "\"}");
            new IconManagerImpl(((GatewayHook) gateway.getHook()).getContext()).setup();
            assertEquals(shipped, Files.readString(library));

            // the user's edit of the extracted default, made while the gateway runs, outlives a restart
            Files.writeString(library, "<svg>edited</svg>");
            ((GatewayHook) gateway.getHook()).getContext().getIconManager().shutdown();
            // The running manager is shut down before the edit is checked, and a new instance's
            // setup stands in for the restart. The edited content no longer matches its recorded
            // digest.
            new IconManagerImpl(((GatewayHook) gateway.getHook()).getContext()).setup();
            assertEquals("<svg>edited</svg>", Files.readString(library));
        } finally {
            gateway.stop();
        }
    }

    /**
     * A designer (always permitted while unlicensed) says hello on the example project's page, then opens the page's
     * websocket with the token; the messages it receives go to {@code received}.
     */
    static Session openDesignerSocket(WebSocketClient ws, int port, String page, BlockingQueue<String> received)
            throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // The raw response body is used as the designer session id in both the hello header and
        // the upgrade header.
        String designer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/system/gateway/designer?project=example"))
            .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The page is put into the URL unchanged, so callers must pass it already encoded, as with
        // "Pumps%2FDetail".
        String hello = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/data/perspective/hello/example/" + page))
            .header("designer-session-id", designer).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        String token = JsonParser.parseString(hello).getAsJsonObject().get("token").getAsString();

        ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
        upgrade.setHeader("designer-session-id", designer);
        // connect returns a future. get waits up to 10 seconds for the handshake and throws a
        // TimeoutException if it does not complete.
        return ws.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                // The queue is unbounded, so add never blocks the websocket's thread.
                received.add(message);
            }
        }, URI.create("ws://127.0.0.1:" + port + "/system/pws/example/" + page + "?token=" + token), upgrade)
            .get(10, TimeUnit.SECONDS);
    }
}
