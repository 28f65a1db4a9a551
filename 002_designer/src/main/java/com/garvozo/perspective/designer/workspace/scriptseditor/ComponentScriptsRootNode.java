/*
 * Forms the hidden root of the component script tree. It splits a ScriptConfig into custom-method,
 * message-handler and extension-function folders, and createConfig reassembles a new ScriptConfig
 * from them.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.perspective.common.config.ExtensionFunctionConfig;
import com.garvozo.perspective.common.config.ScriptConfig;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This root node serves as the root of a special JTree. Not rendered.
 */
class ComponentScriptsRootNode extends DefaultMutableTreeNode {

    private final CustomMethodsFolder customMethods;
    private final MessageHandlersFolder messageHandlers;
    private final ExtensionFunctionsFolder extensionFunctions;

    ComponentScriptsRootNode(ComponentScriptingEditContext helper, @Nullable ScriptConfig config) {
        super("root");

        customMethods = new CustomMethodsFolder(
            helper,
            config != null ? config.customMethods : null
        );
        messageHandlers = new MessageHandlersFolder(
            helper,
            config != null ? config.messageHandlers : null
        );
        // The extension-functions folder is built in every case, receiving an empty list when the
        // config or its field is null. It is only attached to the tree when the selected component
        // type offers extension functions.
        extensionFunctions = new ExtensionFunctionsFolder(
            helper,
            config != null && config.extensionFunctions != null
                ? config.extensionFunctions
                : Collections.emptyList()
        );

        add(customMethods);
        add(messageHandlers);

        if (!helper.getExtensionFunctions().isEmpty())
            add(extensionFunctions);
    }

    ScriptConfig createConfig() {
        ScriptConfig config = new ScriptConfig();
        config.customMethods = customMethods.createConfig();
        config.messageHandlers = messageHandlers.createConfig();

        List<ExtensionFunctionConfig> extensionFunctions = this.extensionFunctions.createConfig();
        // An empty result leaves the field as ScriptConfig's constructor set it, so configs
        // without extension functions do not gain an empty list.
        if (!extensionFunctions.isEmpty())
            config.extensionFunctions = extensionFunctions;

        return config;
    }
}
