package com.garvozo.perspective.gateway.web;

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
 * The launcher page the hook mounts, served by the stand-in host's web interface behind its web sign-in.
 */
class PerspectiveLauncherPageTest {

    @Test
    void rendersTheReactContainerSignedInAndRefusesWithoutSignIn() throws Exception {
        StandInGateway gateway = new StandInGateway(Paths.get("../stubs/projects/example").toAbsolutePath().normalize(),
            GatewayHook.class.getName());
        try {
            URI page = URI.create("http://127.0.0.1:" + gateway.start(0) + "/web/perspective-launcher");
            HttpClient http = HttpClient.newHttpClient();
            String signIn = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8));

            HttpResponse<String> signedIn = http.send(HttpRequest.newBuilder(page).header("Authorization", signIn).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, signedIn.statusCode());
            assertTrue(signedIn.body().contains("<div data-react-component=\"perspectivelauncher\"></div>"), signedIn.body());
            assertTrue(signedIn.body().contains("src=\"/res/perspective/js/perspectivelauncher/perspectivelauncher.js\""));

            HttpResponse<String> anonymous = http.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(401, anonymous.statusCode());
            assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
        } finally {
            gateway.stop();
        }
    }
}
