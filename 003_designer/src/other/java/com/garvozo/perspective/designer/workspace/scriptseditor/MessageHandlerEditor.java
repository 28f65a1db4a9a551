/*
 * Builds the panel that edits one component message handler: a validated message type field, three
 * listen-scope checkboxes and an onMessageReceived script editor. The constructor copies the
 * handler's values from the MutableMessageHandlerConfig into these widgets, and commit copies them
 * back, so this class changes the config only in commit. MessageHandlerNode supplies the existing
 * types without this handler's own type, and the duplicate check uses that list. A button for
 * browsing properties is added to the script toolbar only when the edit context has a primary
 * component path.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.common.script.TypeDescriptors;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

class MessageHandlerEditor extends CommitablePanel {

    /**
     * This is the same object that the owning MessageHandlerNode listens to for change events.
     */
    private final MutableMessageHandlerConfig config;

    private final JTextField typeField;
    private final JCheckBox sessionScope;
    private final JCheckBox pageScope;
    private final JCheckBox viewScope;

    private final ExtensionFunctionPanel scriptPanel;

    MessageHandlerEditor(
        ComponentScriptingEditContext context,
        MutableMessageHandlerConfig config,
        List<String> existingTypes
    ) {
        // Sets three columns with 16 pixel insets, a 10 pixel gap after the first column and no
        // gap between the second and third.
        super(new MigLayout("ins 16px", "[]10px[]0[]"));
        this.config = config;

        typeField = new JTextField(config.getMessageType(), 20);
        typeField.setToolTipText(BundleUtil.i18n("perspective.Scripts.MessageType.Tooltip"));
        SelectAllOnFocusListener.install(typeField);

        sessionScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.SessionScope.Name"), config.isSessionScope());
        pageScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.PageScope.Name"), config.isPageScope());
        viewScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.ViewScope.Name"), config.isViewScope());
        sessionScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.SessionScope.Tooltip"));
        pageScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.PageScope.Tooltip"));
        viewScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.ViewScope.Tooltip"));

        // The descriptor sets the signature that the user script is written against: self as a
        // component and payload as a dictionary.
        scriptPanel = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        scriptPanel.setDescriptor(
            new ExtensionFunctionDescriptor.Builder("onMessageReceived")
                .description("This method will be called when a message with the matching type code arrives at this component.")
                .documentation("https://links.garvozo.com/83-component-message-handlers")
                .param("self", "A reference to this component", TypeDescriptors.COMPONENT)
                .param("payload", "The data object sent along with the message", TypeDescriptor.Dictionary)
                .build()
        );
        scriptPanel.setUserScript(config.getScript());

        // The title runs across all three columns and is followed by a 16 pixel gap.
        add(createTitlePanel(), "growx, spanx 3, wrap 16px");
        add(new HeaderLabel("Message Type"));
        add(new HeaderLabel("Listen Scopes"), "pushx, wrap 0");
        // The validator wrapper, not the bare typeField, goes into the layout, and the three
        // checkboxes then share one cell through split 3.
        add(makeTypeValidator(typeField, existingTypes), "gapleft 2px");
        add(sessionScope, "gapleft 2px, split 3");
        add(pageScope);
        add(viewScope, "wrap 16");
        // The script panel spans two columns and takes the remaining height through pushy.
        add(scriptPanel, "gapleft 2px, gapright 0, spanx 2, pushy, grow");

        context.getPrimaryComponentPath().ifPresent(componentPath -> {
            var browse = new BrowsePropertiesForScriptButton(
                context.getAdapter(),
                componentPath,
                scriptPanel.getEditor()
            );

            scriptPanel.getToolbar().add(browse);
        });
    }

    private JComponent createTitlePanel() {
        final JLabel title;
        title = new JLabel(BundleUtil.i18n("perspective.Scripts.EditMessageHandler"));
        title.setFont(AbstractComponentEditorFrame.TITLE);
        // The outer matte border draws a 1 pixel line along the bottom, and the inner empty border
        // leaves 15 pixels between the text and that line.
        title.setBorder(
            new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400),
                new EmptyBorder(0, 0, 15, 0)
            )
        );
        return title;
    }

    @Override
    public void commit() {
        config.setMessageType(typeField.getText());
        config.setScript(scriptPanel.getUserScript());
        config.setSessionScope(sessionScope.isSelected());
        config.setPageScope(pageScope.isSelected());
        config.setViewScope(viewScope.isSelected());
    }

    private ValidatedTextField makeTypeValidator(JTextField nameField, List<String> existingTypes) {
        return new ValidatedTextField(nameField) {

            protected String validate(String textValue) {
                // isBlank rejects null, empty and whitespace-only text, and a null return means
                // the text is valid.
                if (StringUtils.isBlank(textValue)) {
                    return "Message type code cannot be blank";
                }
                else if (existingTypes.contains(textValue)) {
                    return "Duplicate message type";
                }
                return null;
            }

        };
    }

}
