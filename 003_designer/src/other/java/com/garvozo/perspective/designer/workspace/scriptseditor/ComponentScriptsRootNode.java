/*
 * Holds the three scripting folders under one tree root and merges them back into a single
 * ScriptConfig. A null config gives the custom-method and message-handler folders null and the
 * extension-function folder an empty list. That folder is shown in the tree only when the helper
 * offers extension functions, but createConfig reads it either way.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.perspective.common.config.ExtensionFunctionConfig;
import com.garvozo.perspective.common.config.ScriptConfig;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jspecify.annotations.Nullable;

/**
 * Root tree node holding the folders for each category of component specific scripting, and building the
 * combined {@link ScriptConfig} from them.
 */
class ComponentScriptsRootNode extends DefaultMutableTreeNode {
    private final CustomMethodsFolder customMethods;
    private final MessageHandlersFolder messageHandlers;
    private final ExtensionFunctionsFolder extensionFunctions;

    ComponentScriptsRootNode(ComponentScriptingEditContext helper, @Nullable ScriptConfig config) {
        super("root");

        customMethods = new CustomMethodsFolder(helper, config != null ? config.customMethods : null);
        messageHandlers = new MessageHandlersFolder(helper, config != null ? config.messageHandlers : null);
        // A config whose extensionFunctions field is null is treated like one with no extension
        // functions.
        extensionFunctions = new ExtensionFunctionsFolder(
            helper, config != null && config.extensionFunctions != null ? config.extensionFunctions : Collections.emptyList());

        add(customMethods);
        add(messageHandlers);
        // The folder is always built; it is just not attached to the tree when there is nothing to
        // offer.
        if (!helper.getExtensionFunctions().isEmpty()) {
            add(extensionFunctions);
        }
    }

    ScriptConfig createConfig() {
        ScriptConfig config = new ScriptConfig();
        config.customMethods = customMethods.createConfig();
        config.messageHandlers = messageHandlers.createConfig();
        List<ExtensionFunctionConfig> extensionFunctions = this.extensionFunctions.createConfig();
        // An empty list leaves extensionFunctions as the new ScriptConfig set it instead of
        // assigning an empty list.
        if (!extensionFunctions.isEmpty()) {
            config.extensionFunctions = extensionFunctions;
        }
        return config;
    }
}
