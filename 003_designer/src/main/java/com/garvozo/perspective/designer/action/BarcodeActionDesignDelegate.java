/*
 * Provides the designer's editor for the native barcode action. The editor has drop-downs for
 * barcode type and background color, a radio choice for camera preference, and a JSON editor for
 * free-form context. activate reads a saved object shaped as {"config": {type, backgroundColor,
 * cameraPreference, uuid}, "context": {...}} into these widgets and wires up change listeners.
 * getConfig rebuilds that same shape from the current widget state. The three enums translate
 * between the constant names stored in JSON and the readable names shown in the widgets.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class BarcodeActionDesignDelegate extends ActionDesignDelegate {
    /**
     * Registers the action under the type id "native/barcode" with scope C, plus the bundle keys
     * for its display name and description.
     */
    BarcodeActionDesignDelegate() {
        super(
            "native/barcode",
            ActionConfig.ActionScope.C,
            "perspective.Action.Barcode.Name",
            "perspective.Action.Barcode.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new BarcodeActionEditor(context);
    }

    /**
     * Keys read and written inside the nested "config" object, not at the top level of the action
     * config.
     */
    private interface ConfigKey extends NativeActionConfigKey {
        String TYPE = "type";
        String BACKGROUND_COLOR = "backgroundColor";
        String CAMERA_PREFERENCE = "cameraPreference";
        String UUID = "uuid";
    }

    private static class BarcodeActionEditor extends ActionConfigPanel {
        private final JComboBox<String> barcodeTypes;
        private final JComboBox<String> backgroundColor;
        private final JRadioButtonChoice<String> cameraPreference;
        private final JsonEditor editor;

        /**
         * Set in activate and written back unchanged by getConfig, so the identifier survives
         * every edit while the panel stays open.
         */
        private String uuid;

        BarcodeActionEditor(ActionEditContext context) {
            // "ins 0" removes the panel insets. Every header and widget below is added with a
            // wrap, so they stack in one column, and the JSON editor takes the leftover space
            // through "push, grow".
            super(context, new MigLayout("ins 0", "[]16px[]"));

            barcodeTypes = new JComboBox<>(BarcodeType.readableNames());
            backgroundColor = new JComboBox<>(BackgroundColor.readableNames());
            cameraPreference = new JRadioButtonChoice<>(CameraPreference.readableNames(), 0);
            // Starts with an empty object model, which activate replaces with a model built from
            // the saved context.
            editor = new JsonEditor(new DocumentModel(new JsonObject()), false);

            add(HeaderLabel.forKey("perspective.Action.Barcode.Header.BarcodeType"), "wrap r");
            add(barcodeTypes, "width 25%, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Barcode.Header.BackgroundColor"), "wrap r");
            add(backgroundColor, "width 25%, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Barcode.Header.CameraPreference"), "wrap r");
            add(cameraPreference, "width 25%, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Barcode.Header.Context"), "wrap r");
            add(editor, "push, grow");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            JsonObject subConfig = JsonUtilities.readObject(config, "config").orElse(new JsonObject());
            // Each missing key falls back to a default constant name: ANY for the type, AUTO for
            // the background and BACK for the camera.
            String type = JsonUtilities.readString(subConfig, ConfigKey.TYPE, BarcodeType.ANY.name());
            String backgroundStyle = JsonUtilities.readString(
                subConfig,
                ConfigKey.BACKGROUND_COLOR,
                BackgroundColor.AUTO.name()
            );
            String cameraPref = JsonUtilities.readString(
                subConfig,
                ConfigKey.CAMERA_PREFERENCE,
                CameraPreference.BACK.name()
            );

            // An existing uuid is kept. If the key is absent, a fresh random one is generated on
            // this activation and only becomes stored once getConfig writes it back.
            uuid = JsonUtilities.readString(subConfig, ConfigKey.UUID, UUID.randomUUID().toString());

            // The blank check keeps an empty stored string away from valueOf. The stored constant
            // name is then shown by its readable label, so "CODE39" selects "Code 39" in the
            // drop-down.
            if (StringUtils.isNotBlank(type)) {
                barcodeTypes.setSelectedItem(BarcodeType.valueOf(type).readableName);
            }

            if (StringUtils.isNotBlank(backgroundStyle)) {
                backgroundColor.setSelectedItem(BackgroundColor.valueOf(backgroundStyle).readableName);
            }

            if (StringUtils.isNotBlank(cameraPref)) {
                cameraPreference.setSelectedChoice(CameraPreference.valueOf(cameraPref).readableName);
            }

            // The context comes from the top-level "context" key, a sibling of "config", and
            // defaults to an empty object.
            JsonObject subContext = JsonUtilities.readObject(config, "context")
                .orElse(new JsonObject());

            // Each activation installs a new document model. Its onNodeChanged first lets the base
            // class handle the event, then runs the notifier that EDTUtil.memoize built once for
            // this model instance, so edits in the JSON editor mark the action as changed.
            editor.setModel(new DocumentModel(subContext) {
                final Runnable notifyLater = EDTUtil.memoize(context::notifyConfigChanged);

                @Override
                protected void onNodeChanged(PropertyChangeEvent event) {
                    super.onNodeChanged(event);
                    notifyLater.run();
                }
            });

            // The combos are hooked through the panel's listen helper. The radio choice is watched
            // through its "selectedChoice" property instead.
            listen(barcodeTypes, backgroundColor);
            Listen.toProperty(cameraPreference, "selectedChoice", c -> context.notifyConfigChanged());
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            JsonObject subConfig = new JsonObject();

            // Maps the shown label back to the stored constant name: "Code 39" gives CODE39 and is
            // written as "CODE39". Text that matches no label falls back to ANY.
            BarcodeType selectedType = BarcodeType.fromName((String) barcodeTypes.getSelectedItem());
            subConfig.addProperty(ConfigKey.TYPE, selectedType.name());

            BackgroundColor selectedBackgroundType = BackgroundColor.fromName(
                (String) backgroundColor
                    .getSelectedItem()
            );
            subConfig.addProperty(ConfigKey.BACKGROUND_COLOR, selectedBackgroundType.name());

            CameraPreference selectedCameraPreference = CameraPreference.fromName(cameraPreference.getSelectedChoice());
            subConfig.addProperty(ConfigKey.CAMERA_PREFERENCE, selectedCameraPreference.name());

            subConfig.addProperty(ConfigKey.UUID, uuid);

            config.add("config", subConfig);
            // The editor's current JSON is stored as the context, so free-form edits come out
            // under "context" next to "config".
            config.add("context", editor.getJsonElement());

            return config;
        }
    }

    /**
     * Declaration order is also the drop-down order. fromName falls back to LIGHT when the label
     * matches no constant.
     */
    private enum BackgroundColor {
        LIGHT("Light"),
        DARK("Dark"),
        AUTO("Auto");

        public final String readableName;

        BackgroundColor(String readableName) {
            this.readableName = readableName;
        }

        static BackgroundColor fromName(String readableName) {
            return Arrays.stream(values())
                .filter(type -> type.readableName.equals(readableName))
                .findFirst()
                .orElse(LIGHT);
        }

        static String[] readableNames() {
            return Arrays.stream(values())
                .map(type -> type.readableName)
                .toArray(String[]::new);
        }
    }

    private enum CameraPreference {
        BACK("Back"),
        FRONT("Front");

        public final String readableName;

        CameraPreference(String readableName) {
            this.readableName = readableName;
        }

        static CameraPreference fromName(String readableName) {
            return Arrays.stream(values())
                .filter(type -> type.readableName.equals(readableName))
                .findFirst()
                .orElse(BACK);
        }

        /**
         * Returns a List rather than an array because the radio choice widget is built from a
         * list. The order is BACK then FRONT.
         */
        static List<String> readableNames() {
            return Arrays.stream(values())
                .map(type -> type.readableName)
                .collect(Collectors.toList());
        }
    }

    /**
     * ANY is declared first, so it is the first drop-down entry and also the fallback in fromName.
     */
    private enum BarcodeType {
        ANY("Any"),
        AZTEC("Aztec"),
        CODABAR("Codabar"),
        CODE39("Code 39"),
        CODE93("Code 93"),
        CODE128("Code 128"),
        DATA_MATRIX("Data Matrix"),
        EAN_8("EAN 8"),
        EAN_13("EAN 13"),
        ITF("ITF"),
        PDF417("PDF 417"),
        QR_CODE("QR Code"),
        UPC_A("UPC A"),
        UPC_E("UPC E");

        public final String readableName;

        BarcodeType(String readableName) {
            this.readableName = readableName;
        }

        static BarcodeType fromName(String readableName) {
            return Arrays.stream(values())
                .filter(type -> type.readableName.equals(readableName))
                .findFirst()
                .orElse(ANY);
        }

        static String[] readableNames() {
            return Arrays.stream(values())
                .map(type -> type.readableName)
                .toArray(String[]::new);
        }
    }
}
