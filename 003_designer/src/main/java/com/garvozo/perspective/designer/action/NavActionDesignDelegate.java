/*
 * Supplies the designer editor for a navigation action whose config targets a page, a view with
 * parameters, a URL, or a browser back/forward step. A radio choice picks the mode, and a holder
 * panel shows the matching ModePanel, which reads its keys from a JSON config in its constructor
 * and writes them back in apply. activate chooses the starting mode from which key the config
 * holds. getConfig rebuilds the JSON from the visible panel plus the newTab flag. The
 * open-in-new-tab checkbox is shared across modes, and the holder disables it for panels that do
 * not support new tabs.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.ui.InterpolatedField;
import com.garvozo.perspective.designer.ui.PageSelector;
import com.garvozo.perspective.designer.ui.ViewAndParamsSelector;

import de.javasoft.textfield.JYTextField;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Names the action and supplies a fresh NavActionEditor for each editing context.
 */
public class NavActionDesignDelegate extends ActionDesignDelegate {

    public NavActionDesignDelegate() {
        super("nav", ActionConfig.ActionScope.C, "perspective.Action.Nav.Name", "perspective.Action.Nav.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new NavActionEditor(context);
    }

    private static class NavActionEditor extends ActionConfigPanel {

        private final JRadioButtonChoice<Mode> mode = new JRadioButtonChoice<>(
            Arrays.asList(Mode.values()),
            Mode.Page,
            0,
            16,
            0) {

            @Override
            protected String getLabel(Mode choice) {
                // Only the Url choice overrides its label, showing "URL"; Page, View and Browser
                // keep whatever label the base class gives them.
                if (choice == Mode.Url) {
                    return "URL";
                }

                return super.getLabel(choice);
            }

            @Override
            protected String getTooltip(Mode choice) {
                // The tooltip key is the prefix with the constant name appended and no separator,
                // e.g. Mode.View gives "perspective.Action.Nav.ModeView".
                return BundleUtil.i18n("perspective.Action.Nav.Mode" + choice);
            }
        };

        /**
         * Runs whenever activate or the mode listener swaps in a panel: for View and Browser the
         * checkbox is disabled and unticked, while for Page and Url it is re-enabled with its tick
         * left as it was.
         */
        private final HolderPanel<ModePanel> holder = new HolderPanel<>() {
            @Override
            protected void onComponentAdded(ModePanel newComponent) {
                var newTabSupported = newComponent.supportsNewTab();

                openInNewTab.setEnabled(newTabSupported);
                if (!newTabSupported) {
                    openInNewTab.setSelected(false);
                }
            }
        };

        /**
         * Lives outside the holder and is exposed through createOptionsPanel, so its state
         * survives panel swaps.
         */
        private final JCheckBox openInNewTab = new JCheckBox(BundleUtil.i18n("perspective.Action.Nav.Header.OpenInNewTab"));

        public NavActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));

            add(HeaderLabel.forKey("perspective.Action.Nav.Header.SelectType"), "wrap r");
            add(mode, "wrap 8px");
            add(holder, "push, grow");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A null config is treated as an empty object, which falls through every key check
            // below to Page mode with an empty page.
            if (config == null) {
                config = new JsonObject();
            }

            // The first key found wins: a config holding both "url" and "view" opens as Url, and
            // one with none of the three keys opens as Page.
            if (config.has("relativeNavigationIndex")) {
                mode.setSelectedChoice(Mode.Browser);
                holder.setComponent(new BrowserPanel(config));
            } else if (config.has("url")) {
                mode.setSelectedChoice(Mode.Url);
                holder.setComponent(new UrlPanel(config));
            } else if (config.has("view")) {
                mode.setSelectedChoice(Mode.View);
                holder.setComponent(new ViewPanel(config));
            } else {
                mode.setSelectedChoice(Mode.Page);
                holder.setComponent(new PagePanel(config));
            }

            // This is read after the panel is set, so it overrides the clearing done by
            // onComponentAdded. A Browser config with "newTab": true shows the box ticked but
            // disabled, and getConfig still omits the key.
            openInNewTab.setSelected(JsonUtilities.readBoolean(config, "newTab", false));

            // The listener is registered only after the initial choice is set, so loading the
            // config neither rebuilds the panel nor reports a change.
            Listen.toProperty(mode, "selectedChoice", newChoice -> {
                Mode mode = (Mode) newChoice;

                switch (mode) {
                    // Each new panel is seeded from getConfig(), which still reflects the outgoing
                    // panel, so only keys the two modes share carry over; switching from Page to
                    // Url, for example, starts with an empty URL.
                    case Page -> holder.setComponent(new PagePanel(getConfig()));
                    case View -> holder.setComponent(new ViewPanel(getConfig()));
                    case Url -> holder.setComponent(new UrlPanel(getConfig()));
                    case Browser -> holder.setComponent(new BrowserPanel(getConfig()));
                    // Reached only by a Mode constant that has no case above.
                    default -> throw new IllegalArgumentException();
                }

                context.notifyConfigChanged();
            });


            listen(openInNewTab);
        }

        @Override
        public void commit() {
            // Only ViewPanel does work here; the other panels inherit the empty ModePanel.commit.
            holder.getComponent().commit();
        }

        @Override
        public Optional<JComponent> createOptionsPanel() {
            return Optional.of(openInNewTab);
        }

        @Override
        public JsonObject getConfig() {
            // The object is built fresh on every call from the visible panel alone, so keys
            // belonging to other modes in the loaded config are not preserved.
            var config = new JsonObject();
            var modePanel = holder.getComponent();
            modePanel.apply(config);

            // newTab is written only when true and only for modes that allow it. False is
            // represented by the key's absence, which activate reads back as false.
            if (modePanel.supportsNewTab() && openInNewTab.isSelected()) {
                config.addProperty("newTab", true);
            }

            return config;
        }

        /**
         * Base for the four per-mode panels. Each subclass reads its own keys in its constructor
         * and writes them in apply, and supportsNewTab defaults to true.
         */
        private abstract class ModePanel extends JPanel {
            ModePanel() {
                super(new MigLayout("ins 0"));
            }

            abstract void apply(JsonObject config);

            protected boolean supportsNewTab() {
                return true;
            }

            protected void commit() {

            }
        }

        private class PagePanel extends ModePanel {

            PageSelector page;

            PagePanel(JsonObject config) {
                page = new PageSelector(context.getEditor());
                // A missing "page" key selects an empty string.
                page.setSelectedItem(JsonUtilities.readString(config, "page", ""));

                add(HeaderLabel.forKey("perspective.Action.Nav.Header.SetPage"), "wrap r");
                add(page, "pushx, width 200px:50%:");

                Listen.toCombobox(page, selected -> context.notifyConfigChanged());
            }

            @Override
            void apply(JsonObject config) {
                // With nothing selected, an empty string is stored rather than the key being left
                // out.
                config.addProperty("page", Optional.ofNullable(page.getSelectedItem()).map(Object::toString).orElse(""));
            }

        }

        private class ViewPanel extends ModePanel {

            ViewAndParamsSelector selector;

            ViewPanel(JsonObject config) {
                selector = new ViewAndParamsSelector(context.getEditor());
                // An absent "params" object reaches the selector as null.
                selector.init(
                    JsonUtilities.readString(config, "view", ""),
                    JsonUtilities.<JsonObject>readObject(config, "params").orElse(null)
                );
                selector.setOnChangeCallback(context::notifyConfigChanged);

                add(selector, "push, grow");
            }

            @Override
            void apply(JsonObject config) {
                config.addProperty("view", selector.getViewPath());
                config.add("params", selector.getParams());
            }

            @Override
            public void commit() {
                // Commit any in progress edits to the parameter table
                selector.getParams();
            }

            /**
             * View navigation opts out of new tabs, so the holder disables the checkbox while this
             * panel is shown.
             */
            @Override
            protected boolean supportsNewTab() {
                return false;
            }
        }

        private class UrlPanel extends ModePanel {

            JYTextField url;

            UrlPanel(JsonObject config) {
                url = new InterpolatedField(context.getEditor());
                url.setColumns(30);
                url.setPromptText("http://www.example.com");
                url.setText(JsonUtilities.readString(config, "url", ""));

                add(HeaderLabel.forKey("perspective.Action.Nav.Header.EnterUrl"), "wrap r");
                add(url, "pushx, width 200px:50%:");

                // Every document edit reports a change, so each keystroke notifies the context.
                Listen.toDocumentChange(url, event -> context.notifyConfigChanged());
            }

            @Override
            void apply(JsonObject config) {
                config.addProperty("url", url.getText());
            }

        }

        private class BrowserPanel extends ModePanel {

            private final JRadioButtonChoice<BrowserNavigationDirection> direction;

            BrowserPanel(JsonObject config) {
                // Only the exact value -1, or a missing key, maps to Back; any other index, such
                // as 1 or 3, maps to Forward.
                BrowserNavigationDirection selectedDirection =
                    JsonUtilities.readInteger(config, "relativeNavigationIndex", -1) == -1
                        ? BrowserNavigationDirection.Back
                        : BrowserNavigationDirection.Forward;
                direction = new JRadioButtonChoice<>(
                    Arrays.asList(BrowserNavigationDirection.values()),
                    selectedDirection,
                    0,
                    16,
                    0) {
                    @Override
                    protected String getLabel(BrowserNavigationDirection choice) {
                        return BundleUtil.i18n("perspective.Action.Nav.Direction." + choice);
                    }

                    @Override
                    protected String getTooltip(BrowserNavigationDirection choice) {
                        return BundleUtil.i18n("perspective.Action.Nav.Direction." + choice);
                    }
                };

                add(HeaderLabel.forKey("perspective.Action.Nav.Header.Navigate"), "wrap r");
                add(direction, "wrap 8px");
            }

            @Override
            void apply(JsonObject config) {
                // Only ±1 is ever written, so a loaded index of 3 is saved back as 1.
                if (direction.getSelectedChoice() == BrowserNavigationDirection.Forward) {
                    config.addProperty("relativeNavigationIndex", 1);
                } else {
                    config.addProperty("relativeNavigationIndex", -1);
                }
            }

            @Override
            protected boolean supportsNewTab() {
                return false;
            }
        }
    }

    /**
     * Constant names double as the suffix of the i18n keys in BrowserPanel, e.g.
     * "perspective.Action.Nav.Direction.Back".
     */
    enum BrowserNavigationDirection {Back, Forward}

    enum Mode {Page, View, Url, Browser}

}
