package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.perspective.common.mobile.MobileDataHelper;
import com.garvozo.perspective.common.mobile.MobileDataType;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class SystemEventsConfig extends ScriptConfig {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "session-scripts");

    private static final String ON_STARTUP = "onStartup";
    private static final String ON_PAGE_STARTUP = "onPageStartup";
    private static final String ON_SHUTDOWN = "onShutdown";
    private static final String ON_AUTH_CHALLENGE_COMPLETED = "onAuthChallengeCompleted";
    private static final String MESSAGE_HANDLERS = "messageHandlers";
    private static final String KEY_HANDLERS = "keyHandlers";

    /**
     * Keyed by the JSON property name that toJson writes, so these entries sit at the top level
     * next to onStartup and the other events.
     */
    private final Map<String, String> mobileHandlerScripts = new HashMap<>();
    protected Map<KeyEvent, String> keyEventHandlerScripts = new HashMap<>();

    private String onPageStartupScript = "";
    private String onAuthChallengeCompletedScript = "";


    /**
     * Blank scripts are left out, so a round trip turns whitespace-only scripts back into the
     * empty default.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (StringUtils.isNotBlank(startupScript)) {
            json.addProperty(ON_STARTUP, startupScript);
        }
        if (StringUtils.isNotBlank(shutdownScript)) {
            json.addProperty(ON_SHUTDOWN, shutdownScript);
        }
        if (StringUtils.isNotBlank(onPageStartupScript)) {
            json.addProperty(ON_PAGE_STARTUP, getPageStartupScript());
        }
        if (StringUtils.isNotBlank(onAuthChallengeCompletedScript)) {
            json.addProperty(ON_AUTH_CHALLENGE_COMPLETED, getAuthChallengeCompletedScript());
        }
        // Mobile scripts are written as top-level string properties, and an empty script is still
        // written.
        mobileHandlerScripts.forEach(json::addProperty);

        // messageHandlerScripts may be null here, unlike keyEventHandlerScripts, which this class
        // always assigns.
        if (messageHandlerScripts != null && !messageHandlerScripts.isEmpty()) {
            JsonArray messageHandlers = new JsonArray();

            // The order of the array follows HashMap iteration, so it is not stable between runs.
            messageHandlerScripts.forEach((key, script) -> {
                JsonObject handler = new JsonObject();
                handler.addProperty("name", key.getName());
                handler.addProperty("enabled", key.isEnabled());
                handler.addProperty("script", script);
                messageHandlers.add(handler);
            });

            json.add(MESSAGE_HANDLERS, messageHandlers);
        }

        if (!keyEventHandlerScripts.isEmpty()) {
            JsonArray scripts = new JsonArray();
            keyEventHandlerScripts.forEach((keyEvent, script) -> {
                JsonObject scriptConfig = new JsonObject();
                scriptConfig.add("keyData", keyEvent.toJson());
                scriptConfig.addProperty("script", script);

                scripts.add(scriptConfig);
            });

            json.add(KEY_HANDLERS, scripts);
        }

        return json;
    }

    /**
     * Input must be a JSON object in UTF-8; any other top-level value throws when getAsJsonObject
     * is called.
     */
    public static SystemEventsConfig fromJson(byte[] bytes) throws JsonParseException {
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
        return fromJson(new JsonParser().parse(reader).getAsJsonObject());
    }

    /**
     * Each missing key leaves its default, and a present key with a non-string value throws.
     */
    public static SystemEventsConfig fromJson(JsonObject json) {
        SystemEventsConfig config = new SystemEventsConfig();
        if (json.has(ON_STARTUP)) {
            config.setStartupScript(json.get(ON_STARTUP).getAsString());
        }
        if (json.has(ON_SHUTDOWN)) {
            config.setShutdownScript(json.get(ON_SHUTDOWN).getAsString());
        }
        if (json.has(ON_PAGE_STARTUP)) {
            config.setPageStartupScript(json.get(ON_PAGE_STARTUP).getAsString());
        }
        if (json.has(ON_AUTH_CHALLENGE_COMPLETED)) {
            config.setAuthChallengeCompletedScript(json.get(ON_AUTH_CHALLENGE_COMPLETED).getAsString());
        }

        // Only names listed by MobileDataType handlers are read, so any other top-level key is
        // ignored. Empty script names are skipped because they cannot be JSON keys.
        MobileDataType.handlers()
                .stream()
                .map(MobileDataHelper::scriptName)
                .filter(StringUtils::isNotEmpty)
                .filter(json::has)
                .forEach(scriptName -> config.setMobileHandlerScript(scriptName, json.get(scriptName).getAsString()));

        if (json.has(MESSAGE_HANDLERS)) {
            // A new map replaces the inherited one only when the key is present. Entries must have
            // name, enabled and script, or a null get throws.
            config.messageHandlerScripts = new HashMap<>();

            json.getAsJsonArray(MESSAGE_HANDLERS).forEach(h -> {
                JsonObject handler = h.getAsJsonObject();

                MessageHandlerKey key = new MessageHandlerKey();
                key.setName(handler.get("name").getAsString());
                key.setEnabled(handler.get("enabled").getAsBoolean());

                config.messageHandlerScripts.put(key, handler.get("script").getAsString());
            });
        }

        if (json.has(KEY_HANDLERS)) {
            // Two handlers with equal KeyEvent keys collapse to one entry, and the later one wins.
            config.keyEventHandlerScripts = new HashMap<>();
            json.getAsJsonArray(KEY_HANDLERS).forEach(h -> {
                JsonObject handler = h.getAsJsonObject();

                KeyEvent key = new KeyEvent(handler.get("keyData").getAsJsonObject());
                String script = handler.get("script").getAsString();

                config.keyEventHandlerScripts.put(key, script);
            });
        }

        return config;
    }

    public void setMobileHandlerScript(@Nonnull String type, @Nonnull String script) {
        mobileHandlerScripts.put(type, script);
    }

    public Optional<String> getMobileHandlerScript(@Nonnull String type) {
        return Optional.ofNullable(mobileHandlerScripts.get(type));
    }

    public void setPageStartupScript(@Nonnull String script) {
        this.onPageStartupScript = script;
    }

    public String getPageStartupScript() {
        return this.onPageStartupScript;
    }

    public void setAuthChallengeCompletedScript(String script) {
        this.onAuthChallengeCompletedScript = script;
    }

    public String getAuthChallengeCompletedScript() {
        return this.onAuthChallengeCompletedScript;
    }

    /**
     * The caller's map is stored as given, not copied.
     */
    public void setKeyEventHandlerScripts(Map<KeyEvent, String> map) {
        this.keyEventHandlerScripts = map;
    }

    public Map<KeyEvent, String> getKeyEventHandlerScripts() {
        // Returns a copy, so changes made by the caller do not reach this config.
        return new HashMap<>(keyEventHandlerScripts);
    }

    /**
     * Deserialize only; serialization is done through toJson.
     */
    public static class GsonAdapter implements JsonDeserializer<SystemEventsConfig> {

        @Override
        public SystemEventsConfig deserialize(JsonElement jsonElement,
                                              Type type,
                                              JsonDeserializationContext jsonDeserializationContext) {
            return SystemEventsConfig.fromJson(jsonElement.getAsJsonObject());
        }
    }

}
