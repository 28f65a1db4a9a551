// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.MessageHandlerEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The message handler scripts of a config, each under its handler key; a new or reconfigured key is
 * edited in the panel from getConfigPanel.
 */
public abstract class MessageHandlerEditor extends AbstractMultiExtensionFunctionScriptEditor<MessageHandlerKey> {
    private final String titleKey;
    private final boolean isClient;

    protected MessageHandlerEditor(String titleKey, boolean isClient) {
        this.titleKey = titleKey;
        this.isClient = isClient;
    }

    protected abstract JPanel getConfigPanel(MessageHandlerKey key, boolean isClient);

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("messages");
    }

    @Override
    protected Map<MessageHandlerKey, String> getScripts(ScriptConfig config) {
        return config.getMessageHandlerScripts();
    }

    @Override
    protected void storeScripts(ScriptConfig config, Map<MessageHandlerKey, String> scripts) {
        config.setMessageHandlerScripts(scripts);
    }

    @Override
    protected String toLocatableValue(MessageHandlerKey key) {
        return key.getName();
    }

    @Override
    protected void configureListCell(JLabel cell, MessageHandlerKey key, boolean selected) {
        if (!selected) {
            cell.setFont(key.isEnabled() ? LIST_NORMAL : LIST_DISABLED);
        }
    }

    @Override
    protected boolean isReconfigureActionPresent() {
        return true;
    }

    @Override
    protected MessageHandlerKey chooseNewKey() {
        return edit(new MessageHandlerKey());
    }

    @Override
    protected MessageHandlerKey reconfigureKey(MessageHandlerKey key) {
        return edit(new MessageHandlerKey(key));
    }

    private MessageHandlerKey edit(MessageHandlerKey key) {
        int result = JOptionPane.showConfirmDialog(this, getConfigPanel(key, isClient),
            BundleUtil.i18n(titleKey), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return result == JOptionPane.OK_OPTION && key.getName() != null && !key.getName().isBlank() ? key : null;
    }
}
