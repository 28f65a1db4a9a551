/*
 * Designer dialog for a project's session event scripts, stored as one resource of the system
 * events type. The config travels as UTF-8 JSON: serialize writes the config's JSON text, and
 * deserialize parses it back and wraps JSON errors in a SerializationException. initPanels builds
 * one panel per event. Most extend AbstractExtensionFunctionEditor and read and write one script
 * slot of the config, while the message panel edits a set of named handlers. Panels other than
 * startup and shutdown cast the config to SystemEventsConfig, which relies on the config coming
 * from newScriptConfig or deserialize, since both produce that type.
 */
package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonIOException;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor;
import com.garvozo.ignition.designer.scripteditor.MessageHandlerEditor;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.scriptseditor.BackendTypeDescriptors;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SessionEventDialog extends GlobalScriptEditor {

    /**
     * The title comes from a bundle key. The icon is a resource found relative to ViewWorkspace
     * and scaled to 16 pixels.
     */
    public SessionEventDialog(DesignerContext context) {
        super(
            "perspective.SessionEvents.Name",
            IconUtil.getRootIconScaled(ViewWorkspace.class, "perspective-icon.png", 16),
            context
        );
    }

    @Override
    protected ResourceType getResourceType() {
        return SystemEventsConfig.RESOURCE_TYPE;
    }

    @Override
    protected ScriptConfig newScriptConfig() {
        return new SystemEventsConfig();
    }

    @Override
    protected byte[] serialize(ScriptConfig config) {
        // Casts to SystemEventsConfig, so any other ScriptConfig type throws ClassCastException
        // here. The JSON text is encoded as UTF-8, which is the charset deserialize reads with.
        return ((SystemEventsConfig) config).toJson().toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected ScriptConfig deserialize(byte[] data) throws SerializationException {
        try {
            // Reads the bytes as UTF-8 and requires the top-level value to be a JSON object, which
            // SystemEventsConfig.fromJson then turns into a config.
            JsonObject json = new JsonParser()
                .parse(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8))
                .getAsJsonObject();

            return SystemEventsConfig.fromJson(json);
        } catch (JsonIOException | JsonSyntaxException e) {
            throw new SerializationException("Invalid format for Perspective script config.", e);
        }
    }

    @Override
    protected List<ScriptConfigPanel> initPanels() {
        // List order is the order in which the panels are handed to the base editor, and it
        // differs from the order the classes are declared below.
        return Arrays.asList(
            new StartupScriptEditor(),
            new ShutdownScriptEditor(),
            new PageStartupScriptEditor(),
            new AuthChallengeCompletedScriptEditor(),

            new BarcodeReceivedScriptEditor(),
            new BluetoothReceivedScriptEditor(),
            new NfcNdefScanReceivedScriptEditor(),
            new AccelerometerDataReceivedScriptEditor(),

            new MessageScriptEditor(),
            new KeyEventScriptEditor()
        );
    }

    /**
     * Edits the startup script through ScriptConfig's own accessors, so it needs no cast. Its
     * onStartup function receives the newly created session.
     */
    private static class StartupScriptEditor extends AbstractExtensionFunctionEditor {
        StartupScriptEditor() {
            super("perspective.SessionEvents.Startup", VectorIcons.getInteractive("scroll-run"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onStartup")
                .documentation("https://links.garvozo.com/81-startup-event-scripts")
                .param(
                    "session",
                    "A reference to the newly created session",
                    BackendTypeDescriptors.SESSION
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            // A null, empty or whitespace-only script is shown as a single tab, so "  " loads as
            // "\t". Saving stores whatever the editor holds afterwards, including that tab.
            return StringUtils.defaultIfBlank(config.getStartupScript(), "\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            config.setStartupScript(script);
        }
    }

    /**
     * Edits the page startup script, a slot that only SystemEventsConfig has, which is why
     * getScript and saveScript cast.
     */
    private static class PageStartupScriptEditor extends AbstractExtensionFunctionEditor {
        PageStartupScriptEditor() {
            super("perspective.SessionEvents.PageStartup", VectorIcons.getInteractive("scroll-run"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            // Loads the JSON schema from the classpath root on every call. The page parameter's
            // type is the StartupEvent definition inside that schema, and the parameter has no
            // description text.
            JsonSchema schema = JsonSchema.parse(
                SessionEventDialog.class.getResourceAsStream("/page_startup.json")
            );

            return new ExtensionFunctionDescriptor.Builder("onPageStartup")
                .documentation("https://links.garvozo.com/81-page-startup-scripts")
                .param(
                    "page",
                    null,
                    TypeDescriptor.ofSchema(schema, "StartupEvent")
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return StringUtils.defaultIfBlank(((SystemEventsConfig) config).getPageStartupScript(), "\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setPageStartupScript(script);
        }
    }

    /**
     * Edits the script that runs after an auth challenge finishes. Its function gets the session,
     * the payload given when the challenge began, and the result object.
     */
    private static class AuthChallengeCompletedScriptEditor extends AbstractExtensionFunctionEditor {
        AuthChallengeCompletedScriptEditor() {
            super(
                "perspective.SessionEvents.AuthChallengeCompleted",
                VectorIcons.getInteractive("scroll-run")
            );
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onAuthChallengeCompleted")
                .documentation("https://links.garvozo.com/81-perspective-auth-challenge-complete")
                .param(
                    "session",
                    "A reference to the current session.",
                    BackendTypeDescriptors.SESSION
                )
                .param(
                    "payload",
                    "The opaque payload provided by the initial invocation of the auth challenge.",
                    TypeDescriptor.Dictionary
                )
                .param(
                    "result",
                    "The result object.",
                    BackendTypeDescriptors.AUTH_CHALLENGE
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return StringUtils.defaultIfBlank(
                ((SystemEventsConfig) config).getAuthChallengeCompletedScript(),
                "\t"
            );
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setAuthChallengeCompletedScript(script);
        }
    }

    /**
     * Edits the shutdown script through ScriptConfig's accessors, as the startup panel does, but
     * with the stop icon.
     */
    private static class ShutdownScriptEditor extends AbstractExtensionFunctionEditor {
        ShutdownScriptEditor() {
            super("perspective.SessionEvents.Shutdown", VectorIcons.getInteractive("scroll-stop"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onShutdown")
                .documentation("https://links.garvozo.com/81-shutdown-event-scripts")
                .description("Called when a session ends due to one of the following reasons:<br>" +
                    "<ul>" +
                    "<li>The session has timed out</li>" +
                    "<li>The user is no longer authorized to run the session</li>" +
                    "<li>The redundancy system determines that the gateway is inactive</li>" +
                    "<li>The licensing system no longer permits the user to run the session</li>" +
                    "<li>The project is no longer runnable</li>" +
                    "<li>The project is deleted</li>" +
                    "</ul>"
                )
                .param(
                    "session",
                    "A reference to the session that is ending.",
                    BackendTypeDescriptors.SESSION
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return StringUtils.defaultIfBlank(config.getShutdownScript(), "\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            config.setShutdownScript(script);
        }
    }

    /**
     * Mobile event panels keep their scripts on SystemEventsConfig under a string key, here the
     * same string as the function name. getScript and saveScript must use the same key, or text
     * saved by the panel would go to a different slot from the one it loaded.
     */
    private static class BarcodeReceivedScriptEditor extends AbstractExtensionFunctionEditor {
        BarcodeReceivedScriptEditor() {
            super("perspective.Action.Barcode.Event", VectorIcons.getInteractive("barcode-scanned"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onBarcodeDataReceived")
                .documentation("https://links.garvozo.com/81-barcode-scanned")
                .param(
                    "session",
                    "The Perspective session.",
                    BackendTypeDescriptors.SESSION
                )
                .param(
                    "data",
                    "The data returned from the barcode scan.",
                    TypeDescriptor.List
                )
                .param(
                    "context",
                    "The user-defined context object associated with the barcode scan event.",
                    TypeDescriptor.Dictionary
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            // getMobileHandlerScript yields an Optional, so an absent or blank entry falls back to
            // a single tab. This is the same rule the other panels apply with defaultIfBlank.
            return ((SystemEventsConfig) config).getMobileHandlerScript("onBarcodeDataReceived")
                .filter(StringUtils::isNotBlank)
                .orElse("\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setMobileHandlerScript("onBarcodeDataReceived", script);
        }
    }

    /**
     * Unlike the barcode and NFC panels, this function takes no context parameter, only the
     * session and a list of buffered advertising data.
     */
    private static class BluetoothReceivedScriptEditor extends AbstractExtensionFunctionEditor {
        BluetoothReceivedScriptEditor() {
            super("perspective.Action.Bluetooth.Event", VectorIcons.getInteractive("bluetooth-scanned"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onBluetoothReceived")
                .documentation(
                    "https://links.garvozo.com/81-bluetooth-data-received"
                )
                .param(
                    "session",
                    "The Perspective session.",
                    BackendTypeDescriptors.SESSION
                )
                .param("data", "List of buffered advertising data.", TypeDescriptor.List)
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return ((SystemEventsConfig) config).getMobileHandlerScript("onBluetoothReceived")
                .filter(StringUtils::isNotBlank)
                .orElse("\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setMobileHandlerScript("onBluetoothReceived", script);
        }
    }

    /**
     * Stored under the key onNdefDataReceived. Its parameters mirror the barcode panel's: the
     * session, list data and a context dictionary.
     */
    private static class NfcNdefScanReceivedScriptEditor extends AbstractExtensionFunctionEditor {
        NfcNdefScanReceivedScriptEditor() {
            super("perspective.Action.NfcNdef.Event", VectorIcons.getInteractive("event-nfc"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onNdefDataReceived")
                .documentation("https://links.garvozo.com/81-nfc-ndef-scanned")
                .param(
                    "session",
                    "The Perspective session.",
                    BackendTypeDescriptors.SESSION
                )
                .param(
                    "data",
                    "The data returned from the nfc scan.",
                    TypeDescriptor.List
                )
                .param(
                    "context",
                    "The user-defined context object associated with the nfc scan event.",
                    TypeDescriptor.Dictionary
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return ((SystemEventsConfig) config).getMobileHandlerScript("onNdefDataReceived")
                .filter(StringUtils::isNotBlank)
                .orElse("\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setMobileHandlerScript("onNdefDataReceived", script);
        }
    }

    /**
     * Its data parameter is typed as Any rather than as a list, and the context description is
     * kept in CTX_DESC.
     */
    private static class AccelerometerDataReceivedScriptEditor extends AbstractExtensionFunctionEditor {
        static final String CTX_DESC =
            "The user-defined context associated with the accelerometer action event.";

        AccelerometerDataReceivedScriptEditor() {
            super("perspective.Action.Accelerometer.Event", VectorIcons.getInteractive("event-accelerometer"));
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("onAccelerometerDataReceived")
                .documentation("https://links.garvozo.com/81-accelerometer-data-received")
                .param(
                    "session",
                    "The Perspective project session.",
                    BackendTypeDescriptors.SESSION
                )
                .param(
                    "data",
                    "The data returned from device accelerometer.",
                    TypeDescriptor.Any
                )
                .param(
                    "context", CTX_DESC,
                    TypeDescriptor.Dictionary
                )
                .build();
        }

        @Override
        protected String getScript(ScriptConfig config) {
            return ((SystemEventsConfig) config).getMobileHandlerScript("onAccelerometerDataReceived")
                .filter(StringUtils::isNotBlank)
                .orElse("\t");
        }

        @Override
        protected void saveScript(ScriptConfig config, String script) {
            ((SystemEventsConfig) config).setMobileHandlerScript("onAccelerometerDataReceived", script);
        }
    }

    /**
     * Edits message handlers. Unlike the other panels, these are many scripts, looked up by
     * MessageHandlerKey in the inherited scripts, with the text for the selected key shown in the
     * inherited scriptArea.
     */
    private static class MessageScriptEditor extends MessageHandlerEditor {
        MessageScriptEditor() {
            super("perspective.Action.Message.Event", false);
        }

        @Override
        protected ExtensionFunctionDescriptor buildDescriptor() {
            return new ExtensionFunctionDescriptor.Builder("handleMessage")
                .documentation("https://links.garvozo.com/81-message-handler-scripts")
                .param(
                    "session",
                    "The perspective session that is handling this message",
                    BackendTypeDescriptors.SESSION
                )
                .param(
                    "payload",
                    "A dictionary that holds the objects passed to this message handler. " +
                        "Retrieve them with a subscript, e.g. myObject = payload['argumentName']",
                    TypeDescriptor.Dictionary
                )
                .build();
        }

        @Override
        protected void setUserScript(MessageHandlerKey key) {
            // The stored text is only the function body; getCompilableScript is what adds the def
            // line in front of it.
            scriptArea.setUserScript(scripts.get(key));
        }

        @Override
        protected String getUserScript() {
            return scriptArea.getUserScript();
        }

        @Override
        protected String getCompilableScript(MessageHandlerKey key) {
            // Builds compilable source by putting the handleMessage def line, from a freshly built
            // descriptor, in front of the stored body for this key.
            return buildDescriptor().buildDef() + scripts.get(key);
        }

        @Override
        protected JPanel getConfigPanel(MessageHandlerKey key, boolean isClient) {
            // The isClient flag is not used, so every handler gets the same name-and-enabled
            // panel.
            return new SessionConfigPanel(key);
        }

        /**
         * Small form that edits a MessageHandlerKey in place. Changes to the name and enabled
         * controls are written straight to the key as they happen, with no separate apply step.
         */
        private static class SessionConfigPanel extends JPanel {
            JTextField nameField;
            JCheckBox enabledField;

            SessionConfigPanel(MessageHandlerKey key) {
                super(new MigLayout("fillx"));

                add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.NameLabel"), "wrap r");
                nameField = new JTextField(key.getName(), 12);
                // Each reported document change copies the field text into the key's name, so the
                // key tracks the field as it is typed.
                nameField.getDocument().addDocumentListener(new CatchAllListener() {
                    @Override
                    protected void onChange() {
                        key.setName(nameField.getText());
                    }
                });

                ValidatedTextField validated = new ValidatedTextField(nameField) {
                    @Override
                    protected String validate(String textValue) {
                        // A blank name such as "   " returns the localized empty-name error, and
                        // any other text returns null, meaning valid. This only drives the
                        // validation display: the listener above has already copied the text into
                        // the key.
                        return StringUtils.isBlank(textValue)
                            ? BundleUtil.i18n("perspective.SessionEvents.Name.EmptyError") : null;
                    }
                };

                // The validating wrapper, not nameField itself, is what goes into the layout.
                add(validated, "gapleft 1mm, spanx 2, growx, wrap");

                add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.EnabledLabel"), "wrap r");
                enabledField = new SelfDescribingCheckBox(key.isEnabled());
                // Each item event writes the checkbox's current selection into the key.
                enabledField.addItemListener(e -> key.setEnabled(enabledField.isSelected()));
                add(enabledField, "wrap");
            }
        }
    }
}
