/*
 * Holds a Perspective session's event scripts: startup, shutdown, page startup, auth-challenge
 * completion, mobile data handlers, message handlers and key event handlers, on top of the
 * inherited ScriptConfig. toJson and fromJson convert between this object and one flat JSON
 * document. In that document blank fixed scripts are left out and the two handler maps become
 * arrays of objects; the Gson adapter only delegates to fromJson. A second storage form keeps each
 * script in its own resource. Each nested record pairs a resource type with a function descriptor,
 * reads the body from a "<function name>.py" data entry plus an attribute, and writes it back
 * through a ResourceBuilder consumer built by the shared private helpers.
 */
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
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.perspective.common.script.TypeDescriptors;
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
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class SystemEventsConfig extends ScriptConfig {

    /**
     * Resource type of the flat-JSON form read by fromJson(byte[]).
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "session-scripts");

    /**
     * JSON keys shared by toJson and fromJson; changing one stops stored documents from reading
     * back.
     */
    private static final String ON_STARTUP = "onStartup";
    private static final String ON_PAGE_STARTUP = "onPageStartup";
    private static final String ON_SHUTDOWN = "onShutdown";
    private static final String ON_AUTH_CHALLENGE_COMPLETED = "onAuthChallengeCompleted";
    private static final String MESSAGE_HANDLERS = "messageHandlers";
    private static final String KEY_HANDLERS = "keyHandlers";

    /**
     * Keyed by the script name that MobileDataHelper.scriptName derives from a mobile data type;
     * each entry becomes a top-level JSON property.
     */
    private final Map<String, String> mobileHandlerScripts = new HashMap<>();
    /**
     * Replaced wholesale by setKeyEventHandlerScripts and by fromJson when the JSON has key
     * handlers.
     */
    protected Map<KeyEvent, String> keyEventHandlerScripts = new HashMap<>();

    /**
     * An empty string means no script; toJson skips blank values and fromJson leaves the field
     * empty when the key is absent.
     */
    private String onPageStartupScript = "";
    private String onAuthChallengeCompletedScript = "";


    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Whitespace-only scripts are not written, so a script of "  " comes back as "" after a
        // toJson/fromJson round trip.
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
        // Entries are written without a blank check, so even an empty mobile handler script keeps
        // its key in the output.
        mobileHandlerScripts.forEach(json::addProperty);

        // The inherited map may be null; the array is written only when it holds at least one
        // handler.
        if (messageHandlerScripts != null && !messageHandlerScripts.isEmpty()) {
            JsonArray messageHandlers = new JsonArray();

            // Each handler becomes an object with name, enabled and script; the array order
            // follows the map's iteration order.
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
            // Each entry becomes an object holding the KeyEvent's own JSON under keyData and the
            // script text.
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

    public static SystemEventsConfig fromJson(byte[] bytes) throws JsonParseException {
        // Bytes are decoded as UTF-8; a root that is not a JSON object makes getAsJsonObject
        // throw.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
        return fromJson(new JsonParser().parse(reader).getAsJsonObject());
    }

    public static SystemEventsConfig fromJson(JsonObject json) {
        SystemEventsConfig config = new SystemEventsConfig();
        // Only keys present are applied; absent ones keep the defaults, and a non-string value
        // makes getAsString throw.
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

        // Only names derived from known mobile data types are looked up, and empty names are
        // skipped, so other top-level keys never end up in mobileHandlerScripts.
        MobileDataType.handlers()
                .stream()
                .map(MobileDataHelper::scriptName)
                .filter(StringUtils::isNotEmpty)
                .filter(json::has)
                .forEach(scriptName -> config.setMobileHandlerScript(scriptName, json.get(scriptName).getAsString()));

        if (json.has(MESSAGE_HANDLERS)) {
            // A present messageHandlers key replaces the inherited map; every element needs name,
            // enabled and script, since a missing member makes get return null and the next call
            // fail.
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
            // Entries go into a fresh hash map, so a later entry whose KeyEvent equals an earlier
            // one replaces its script.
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
        // An unknown type yields an empty Optional, not an empty string.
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

    public void setKeyEventHandlerScripts(Map<KeyEvent, String> map) {
        this.keyEventHandlerScripts = map;
    }

    public Map<KeyEvent, String> getKeyEventHandlerScripts() {
        // Returns a copy, so changing the result leaves this config untouched; the setter, by
        // contrast, stores the caller's map itself.
        return new HashMap<>(keyEventHandlerScripts);
    }

    /**
     * Deserialization only; writing goes through toJson, and a non-object element throws from
     * getAsJsonObject.
     */
    public static class GsonAdapter implements JsonDeserializer<SystemEventsConfig> {

        @Override
        public SystemEventsConfig deserialize(JsonElement jsonElement,
                                              Type type,
                                              JsonDeserializationContext jsonDeserializationContext) {
            return SystemEventsConfig.fromJson(jsonElement.getAsJsonObject());
        }
    }

    private static final String ENABLED_KEY = "enabled";
    /**
     * Attribute name for the per-resource form; it matches the keyData member used in the flat
     * form's handler objects.
     */
    private static final String KEY_EVENT_KEY = "keyData";

    private static com.garvozo.ignition.common.resourcecollection.ResourceType scriptType(String name) {
        // Every per-script resource type shares the module id and differs only in name.
        return new com.garvozo.ignition.common.resourcecollection.ResourceType("com.garvozo.perspective", name);
    }

    private static String readScript(Resource resource, ExtensionFunctionDescriptor descriptor) {
        // The data entry is named after the function, e.g. "onPageStartup.py"; a missing entry is
        // read as a single tab, and the text plus the method name go to extractUserScript.
        String method = descriptor.getName();
        return ExtensionFunctionDescriptor.extractUserScript(
            resource.getData(method + ".py").map(ImmutableBytes::getBytesAsString).orElse("\t"), method);
    }

    private static boolean readEnabled(Resource resource) {
        // A resource without an enabled attribute counts as enabled.
        return resource.getAttribute(ENABLED_KEY).map(JsonElement::getAsBoolean).orElse(true);
    }

    private static Consumer<ResourceBuilder> writeScript(ExtensionFunctionDescriptor descriptor, String script, boolean enabled) {
        // Nothing is written until the returned consumer is applied to a builder.
        return builder -> {
            builder.putAttribute(ENABLED_KEY, enabled);
            putScript(builder, descriptor, script);
        };
    }

    private static void putScript(ResourceBuilder builder, ExtensionFunctionDescriptor descriptor, String script) {
        // Stores the function built by the descriptor under the same "<name>.py" key that
        // readScript reads, so the two stay paired.
        builder.putData(descriptor.getName() + ".py", ImmutableBytes.ofString(descriptor.buildMethod(script)));
    }

    /**
     * Page startup script in the per-resource form; the mobile and auth records below follow the
     * same read and write pattern with their own type and descriptor.
     */
    public record PageStartupScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("page-startup");
        /**
         * The descriptor name is also the data entry name, so renaming it stops existing resources
         * from reading back.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onPageStartup")
            .documentation("https://links.garvozo.com/81-page-startup-scripts")
            .param("page", "An object that contains info about the new page.", TypeDescriptors.PAGE)
            .build();

        public static PageStartupScript ofResource(Resource resource) {
            // Reads the script body through this record's descriptor, then the enabled flag,
            // defaulting to true.
            return new PageStartupScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    public record AuthChallengeScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("auth-challenge-completed");
        /**
         * Declares the session, payload and result parameters passed to the auth challenge script.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onAuthChallengeCompleted")
            .documentation("https://links.garvozo.com/81-perspective-auth-challenge-complete")
            .param("session", "A reference to the current session.", TypeDescriptors.SESSION)
            .param("payload", "The opaque payload provided by the initial invocation of the auth challenge.", TypeDescriptor.Dictionary)
            .param("result", "The result object.", TypeDescriptors.AUTH_CHALLENGE)
            .build();

        public static AuthChallengeScript ofResource(Resource resource) {
            return new AuthChallengeScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    public record BarcodeScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("barcode-data-received");
        /**
         * Declares the session, scan data and context parameters of the barcode handler.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onBarcodeDataReceived")
            .documentation("https://links.garvozo.com/81-barcode-scanned")
            .param("session", "The Perspective session.", TypeDescriptors.SESSION)
            .param("data", "The data returned from the barcode scan.", TypeDescriptor.List)
            .param("context", "The user-defined context object associated with the barcode scan event.", TypeDescriptor.Dictionary)
            .build();

        public static BarcodeScript ofResource(Resource resource) {
            return new BarcodeScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    public record BluetoothScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("bluetooth-received");
        /**
         * Declares only session and data; unlike the barcode, accelerometer and NFC handlers there
         * is no context parameter.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onBluetoothReceived")
            .documentation("https://links.garvozo.com/81-bluetooth-data-received")
            .param("session", "The Perspective session.", TypeDescriptors.SESSION)
            .param("data", "List of buffered advertising data.", TypeDescriptor.List)
            .build();

        public static BluetoothScript ofResource(Resource resource) {
            return new BluetoothScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    public record AccelerometerScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("accelerometer-data-received");
        /**
         * The data parameter is typed Any rather than List, unlike the scan handlers.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onAccelerometerDataReceived")
            .documentation("https://links.garvozo.com/81-accelerometer-data-received")
            .param("session", "The Perspective project session.", TypeDescriptors.SESSION)
            .param("data", "The data returned from device accelerometer.", TypeDescriptor.Any)
            .param("context", "The user-defined context associated with the accelerometer action event.", TypeDescriptor.Dictionary)
            .build();

        public static AccelerometerScript ofResource(Resource resource) {
            return new AccelerometerScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    public record NfcScanScript(String script, boolean enabled) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("ndef-data-received");
        /**
         * Its resource type and function name use "ndef", not the record's "Nfc" name.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onNdefDataReceived")
            .documentation("https://links.garvozo.com/81-nfc-ndef-scanned")
            .param("session", "The Perspective session.", TypeDescriptors.SESSION)
            .param("data", "The data returned from the nfc scan.", TypeDescriptor.List)
            .param("context", "The user-defined context object associated with the nfc scan event.", TypeDescriptor.Dictionary)
            .build();

        public static NfcScanScript ofResource(Resource resource) {
            return new NfcScanScript(readScript(resource, DESCRIPTOR), readEnabled(resource));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            return writeScript(DESCRIPTOR, script, enabled);
        }
    }

    /**
     * One key event handler per resource; the key event configuration, enabled flag included, is
     * kept in the "keyData" attribute.
     */
    public record KeyEventScript(KeyEvent keyEvent, String script) {
        public static final com.garvozo.ignition.common.resourcecollection.ResourceType RESOURCE_TYPE = scriptType("key-event-handler");
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onKeyEvent")
            .documentation("https://links.garvozo.com/81-docs-perspective-key-events")
            .param("page", "An object that contains info about the current page.", TypeDescriptors.PAGE)
            .param("event", "The key event that matched this handler.", TypeDescriptor.Dictionary)
            .build();

        public static KeyEventScript ofResource(Resource resource) {
            // A resource without keyData gets a default KeyEvent; no separate enabled attribute is
            // read.
            KeyEvent keyEvent = resource.getAttribute(KEY_EVENT_KEY)
                .map(json -> new KeyEvent(json.getAsJsonObject()))
                .orElseGet(KeyEvent::new);
            return new KeyEventScript(keyEvent, readScript(resource, DESCRIPTOR));
        }

        public static Consumer<ResourceBuilder> serialize(KeyEvent keyEvent, String script) {
            // Writes the KeyEvent's JSON as the keyData attribute and the script file; unlike
            // writeScript it puts no enabled attribute.
            return builder -> {
                builder.putAttribute(KEY_EVENT_KEY, keyEvent.toJson());
                putScript(builder, DESCRIPTOR, script);
            };
        }
    }

}
