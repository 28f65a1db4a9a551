/*
 * Tests that session event scripts, message handlers and key handlers are read from JSON and
 * written back, and that blank scripts and unknown events are dropped.
 */
package com.garvozo.perspective.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SystemEventsConfigTest {
    /**
     * The fixture includes an unknown event, onSomethingElse, that should be dropped, a disabled
     * message handler, and a key handler with the ctrl modifier.
     */
    private static final String EVENTS_JSON = "{"
        + "\"onStartup\":\"\\tsystem.util.getLogger('s').info('up')\","
        + "\"onPageStartup\":\"\\tpass\","
        + "\"onBarcodeDataReceived\":\"\\tprint data\","
        + "\"onSomethingElse\":\"ignored\","
        + "\"messageHandlers\":[{\"name\":\"refresh\",\"enabled\":false,\"script\":\"\\treturn 1\"}],"
        + "\"keyHandlers\":[{\"keyData\":{\"eventMode\":\"KEYDOWN\",\"eventBoundKey\":\"F2\",\"controlEventModifier\":true},"
        + "\"script\":\"\\tpage.print('F2')\"}]"
        + "}";

    private static SystemEventsConfig read(String json) {
        return SystemEventsConfig.fromJson(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void sessionEventsAreReadAndWrittenBack() {
        SystemEventsConfig config = read(EVENTS_JSON);

        assertEquals("\tpass", config.getPageStartupScript());
        // onBarcodeDataReceived is looked up by name among the mobile handler scripts.
        assertEquals("\tprint data", config.getMobileHandlerScript("onBarcodeDataReceived").orElse(null));
        Map.Entry<MessageHandlerKey, String> handler = config.getMessageHandlerScripts().entrySet().iterator().next();
        assertEquals("refresh", handler.getKey().getName());
        assertFalse(handler.getKey().isEnabled());
        KeyEvent keyEvent = config.getKeyEventHandlerScripts().keySet().iterator().next();
        // The name is built from keyData: the mode in lower case, then the modifier, then the key,
        // which gives "keydown:ctrl+key:F2".
        assertEquals("keydown:ctrl+key:F2", keyEvent.getName());

        JsonObject written = config.toJson();
        assertFalse(written.has("onSomethingElse"));
        // The derived name is also written into keyData.
        assertEquals("keydown:ctrl+key:F2", written.getAsJsonArray("keyHandlers").get(0).getAsJsonObject()
            .getAsJsonObject("keyData").get("name").getAsString());
        // Reading the output and writing it again gives the same JSON, so the format is stable.
        assertEquals(written, read(written.toString()).toJson());
    }

    @Test
    void blankScriptsAreLeftOutMissingOnesKeepDefaultsAndNonObjectsAreRefused() {
        SystemEventsConfig config = read("{}");
        // A missing script reads as the empty string.
        assertEquals("", config.getStartupScript());
        assertTrue(config.getKeyEventHandlerScripts().isEmpty());

        config.setStartupScript("  \n");
        config.setShutdownScript("\tpass");
        config.setAuthChallengeCompletedScript("");
        // Whitespace-only and empty scripts are left out, so only onShutdown is written.
        assertEquals(JsonParser.parseString("{\"onShutdown\":\"\\tpass\"}"), config.toJson());

        // A top-level array is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> read("[]"));
    }
}
