/*
 * Edits the settings of an "alter-dock" action in the designer. The delegate registers the
 * action's id, scope and name and description bundle keys, and creates a new editing panel for
 * each edit context. The panel's activate reads each dock setting from the stored JSON into a
 * DockedViewConfig, using a default for any missing key, and wraps that object in a
 * DockedViewEditor. getConfig writes every setting back under the same ConfigKey names. It falls
 * back to the activated object when the editor yields none, so activate must run before getConfig.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.DockAnchor;
import com.garvozo.perspective.common.config.DockContent;
import com.garvozo.perspective.common.config.DockHandle;
import com.garvozo.perspective.common.config.DockShow;
import com.garvozo.perspective.common.config.DockedViewConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.workspace.pageconfig.DockSide;
import com.garvozo.perspective.designer.workspace.pageconfig.DockedViewEditor;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class AlterDockActionDesignDelegate extends ActionDesignDelegate {

    /**
     * Package-private, so only code in this package can create the delegate.
     */
    AlterDockActionDesignDelegate() {
        super(
            "alter-dock",
            ActionConfig.ActionScope.C,
            "perspective.Action.AlterDock.Name",
            "perspective.Action.AlterDock.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new AlterDockActionEditor(context);
    }

    private static class AlterDockActionEditor extends ActionConfigPanel {

        /**
         * Null until activate runs; getConfig dereferences it, so calling getConfig first throws a
         * NullPointerException.
         */
        DockedViewEditor editor;
        /**
         * Holds the values read by activate; getConfig uses it when the editor returns no updated
         * config.
         */
        DockedViewConfig originalDockedViewConfig;
        DesignerContext designerContext;

        AlterDockActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));
            designerContext = context.getDesignerContext();
        }

        @Override
        public void activate(@Nullable JsonObject config) {

            // Defaults for missing keys: empty view path and id, empty params object, size 150,
            // not resizable, not modal, visible, fixed anchor, push content, breakpoint 480,
            // hidden handle. The enum fields go through valueOf, so a stored string that is not an
            // exact constant name throws IllegalArgumentException.
            originalDockedViewConfig = new DockedViewConfig(JsonUtilities.readString(config, ConfigKey.VIEW, ""));
            originalDockedViewConfig.setId(JsonUtilities.readString(config, ConfigKey.ID, ""));
            originalDockedViewConfig.setViewParams(JsonUtilities.readObject(config, ConfigKey.VIEW_PARAMS).orElse(new JsonObject()));
            originalDockedViewConfig.setSize(JsonUtilities.readInteger(config, ConfigKey.SIZE, 150));
            originalDockedViewConfig.setResizable(JsonUtilities.readBoolean(config,ConfigKey.RESIZABLE, false));
            originalDockedViewConfig.setIconUrl(JsonUtilities.readString(config, ConfigKey.HANDLE_ICON, ""));
            originalDockedViewConfig.setModal(JsonUtilities.readBoolean(config, ConfigKey.MODAL, false));
            originalDockedViewConfig.setShow(DockShow.valueOf(JsonUtilities.readString(config, ConfigKey.DISPLAY, DockShow.visible.toString())));
            originalDockedViewConfig.setAnchor(DockAnchor.valueOf(JsonUtilities.readString(config, ConfigKey.ANCHOR, DockAnchor.fixed.toString())));
            originalDockedViewConfig.setContent(DockContent.valueOf(JsonUtilities.readString(config, ConfigKey.CONTENT, DockContent.push.toString())));
            originalDockedViewConfig.setAutoBreakpoint(JsonUtilities.readInteger(config, ConfigKey.AUTO_BREAKPOINT, 480));
            originalDockedViewConfig.setHandle(DockHandle.valueOf(JsonUtilities.readString(config, ConfigKey.HANDLE, DockHandle.hide.toString())));

            // Built from the freshly read config, so the editor starts from the stored values.
            editor = new DockedViewEditor(designerContext, originalDockedViewConfig, DockSide.top, false);
            // The push and grow constraints let the editor fill the whole panel.
            add(editor, "push, grow, wrap");
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            // An empty Optional from the editor means the activated values are saved unchanged.
            DockedViewConfig updatedConfig = editor.getDockedViewConfig().orElse(originalDockedViewConfig);

            // Enum settings are written with toString and read back with valueOf. A round trip
            // works only while toString returns the constant name.
            config.addProperty(ConfigKey.ID, updatedConfig.getId());
            config.addProperty(ConfigKey.VIEW, updatedConfig.getViewPath());
            config.add(ConfigKey.VIEW_PARAMS, updatedConfig.getViewParams());
            config.addProperty(ConfigKey.DISPLAY, updatedConfig.getShow().toString());
            config.addProperty(ConfigKey.RESIZABLE, updatedConfig.isResizable());
            config.addProperty(ConfigKey.MODAL, updatedConfig.isModal());
            config.addProperty(ConfigKey.CONTENT, updatedConfig.getContent().toString());
            config.addProperty(ConfigKey.SIZE, updatedConfig.getSize());
            config.addProperty(ConfigKey.AUTO_BREAKPOINT, updatedConfig.getAutoBreakpoint());
            config.addProperty(ConfigKey.ANCHOR, updatedConfig.getAnchor().toString());
            config.addProperty(ConfigKey.HANDLE, updatedConfig.getHandle().toString());
            config.addProperty(ConfigKey.HANDLE_ICON, updatedConfig.getIconUrl());

            return config;
        }

        @Override
        public void commit() {
            // Only tells the context that the config changed; no state is stored here.
            context.notifyConfigChanged();
        }
    }

    /**
     * JSON property names shared by activate and getConfig. Renaming one means configs saved under
     * the old name fall back to defaults when read, or fail in valueOf.
     */
    interface ConfigKey {

        String ID = "id";

        String VIEW = "view";

        String VIEW_PARAMS = "viewParams";

        String DISPLAY = "display";

        String RESIZABLE = "resizable";

        String MODAL = "modal";

        String CONTENT = "content";

        String SIZE = "size";

        String AUTO_BREAKPOINT = "autoBreakpoint";

        String ANCHOR = "anchor";

        String HANDLE = "handle";

        String HANDLE_ICON = "handleIcon";
    }
}
