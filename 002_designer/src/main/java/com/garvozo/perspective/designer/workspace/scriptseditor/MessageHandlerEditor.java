/*
 * Editor panel for one component message handler: a validated message-type field, session, page
 * and view listen-scope checkboxes, and a script panel whose signature is fixed as
 * onMessageReceived(self, payload). The fields start from the mutable config, and the validator
 * checks against the other handlers' types. Nothing is written back until commit, which copies the
 * type text, the script and all three scopes into the config. When the edit context has a primary
 * component path, a browse-properties button is added to the script toolbar.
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
    private final MutableMessageHandlerConfig config;
    private final JTextField typeField;
    private final JCheckBox sessionScope, pageScope, viewScope;
    private final ExtensionFunctionPanel editor;

    MessageHandlerEditor(ComponentScriptingEditContext context, MutableMessageHandlerConfig config, List<String> existingTypes) {
        // Columns are separated by 10px and then 0px, and the title spans all three.
        super(new MigLayout("ins 16px", "[]10px[]0[]"));

        this.config = config;

        typeField = new JTextField(config.getMessageType(), 20);
        typeField.setToolTipText(BundleUtil.i18n("perspective.Scripts.MessageType.Tooltip"));
        // Selecting the whole text on focus lets a new type code replace the current one in one
        // step.
        SelectAllOnFocusListener.install(typeField);

        sessionScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.SessionScope.Name"), config.isSessionScope());
        pageScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.PageScope.Name"), config.isPageScope());
        viewScope = new JCheckBox(BundleUtil.i18n("perspective.Scripts.ViewScope.Name"), config.isViewScope());

        sessionScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.SessionScope.Tooltip"));
        pageScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.PageScope.Tooltip"));
        viewScope.setToolTipText(BundleUtil.i18n("perspective.Scripts.ViewScope.Tooltip"));

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

        // The descriptor gives the script panel its function name and parameter types: self is a
        // component and payload is a dictionary.
        editor.setDescriptor(new ExtensionFunctionDescriptor.Builder("onMessageReceived")
                .description("This method will be called when a message with the matching type code arrives at this component.")
                .documentation("https://links.garvozo.com/81-component-message-handlers")
                .param("self", "A reference to this component", BackendTypeDescriptors.COMPONENT)
                .param("payload", "The data object sent along with the message", TypeDescriptor.Dictionary)
                .build());

        editor.setUserScript(config.getScript());

        add(createTitlePanel(), "growx, spanx 3, wrap 16px");

        add(new HeaderLabel("Message Type"));
        add(new HeaderLabel("Listen Scopes"), "pushx, wrap 0");

        // The type field is wrapped in a validator that is built against the other handlers'
        // types.
        add(makeTypeValidator(typeField, existingTypes), "gapleft 2px");
        // split 3 puts the session, page and view checkboxes in one cell, and the view checkbox
        // wraps to the script row 16px below.
        add(sessionScope, "gapleft 2px, split 3");
        add(pageScope);
        add(viewScope, "wrap 16");

        // The script panel spans two columns and takes the spare vertical space.
        add(editor, "gapleft 2px, gapright 0, spanx 2, pushy, grow");

        context.getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browse = new BrowsePropertiesForScriptButton(context.getAdapter(),
                    componentPath, editor.getEditor());
            editor.getToolbar().add(browse);
        });
    }

    private JComponent createTitlePanel() {
        final JLabel title = new JLabel(BundleUtil.i18n("perspective.Scripts.EditMessageHandler"));
        title.setFont(AbstractComponentEditorFrame.TITLE);
        title.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0,
                IgnitionLookAndFeel.Colors.Base400),
                new EmptyBorder(0, 0, 15, 0)));
        return title;
    }

    @Override
    public void commit() {
        // Each setter on the mutable config fires only when its value differs, so committing an
        // untouched editor leaves the handler unchanged.
        config.setMessageType(typeField.getText());
        config.setScript(editor.getUserScript());
        config.setSessionScope(sessionScope.isSelected());
        config.setPageScope(pageScope.isSelected());
        config.setViewScope(viewScope.isSelected());
    }


    /**
     * Returns an error message for invalid text or null when the text is valid. For example, with
     * existing types [a, b], "b" gives the duplicate message, "  " gives the blank message and "c"
     * passes. The list excludes this handler's own type, so keeping the current name is allowed.
     */
    private ValidatedTextField makeTypeValidator(JTextField nameField, List<String> existingTypes) {
        return new ValidatedTextField(nameField) {
            @Override
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    return "Message type code cannot be blank";
                } else if (existingTypes.contains(textValue)) {
                    return "Duplicate message type";
                } else {
                    return null;
                }
            }
        };
    }
}
