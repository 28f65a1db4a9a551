/*
 * Starts a gateway on the example project with GatewayHook, then calls the status sessions route
 * over HTTP three times. It expects 403 with no credentials, 403 with a wrong password, and 200
 * with a sessions body for the gateway user.
 */
package com.garvozo.perspective.gateway.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.host.StandInGateway;
import com.garvozo.perspective.gateway.GatewayHook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The status route behind the host's web sign-in: refused without the gateway user, answered with it.
 */
class StatusRoutesTest {

    @Test
    void statusRouteNeedsTheGatewayUser() throws Exception {
        StandInGateway gateway = new StandInGateway(Paths.get("../stubs/projects/example").toAbsolutePath().normalize(),
            GatewayHook.class.getName());
        // start is given 0 and returns the port it bound, which builds the URL below.
        int port = gateway.start(0);
        try {
            HttpClient http = HttpClient.newHttpClient();
            URI uri = URI.create("http://127.0.0.1:" + port + "/data/perspective/status/sessions/");
            // HTTP Basic credentials are user:password encoded in Base64.
            String wrong = Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
            String right = Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8));

            assertEquals(403, http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
            // A wrong password is refused with the same 403 as no header at all.
            assertEquals(403, http.send(HttpRequest.newBuilder(uri).header("Authorization", "Basic " + wrong).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
            HttpResponse<String> signedIn = http.send(HttpRequest.newBuilder(uri)
                .header("Authorization", "Basic " + right).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, signedIn.statusCode());
            // The body doubles as the failure message.
            assertTrue(signedIn.body().contains("\"sessions\""), signedIn.body());
        } finally {
            // In finally so the gateway stops even when a request or assertion fails.
            gateway.stop();
        }
    }
}
