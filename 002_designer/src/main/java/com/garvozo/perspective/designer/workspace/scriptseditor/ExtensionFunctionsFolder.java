/*
 * Folder node holding one child per extension function the context declares, each paired with the
 * saved config of the same name, or with null when there is none. createConfig turns the children
 * back into configs for saving.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

class ExtensionFunctionsFolder extends DefaultMutableTreeNode {
    private final ComponentScriptingEditContext helper;

    ExtensionFunctionsFolder(ComponentScriptingEditContext model, List<ExtensionFunctionConfig> config) {
        super(BundleUtil.i18n("perspective.Scripts.ExtensionFunctions"));

        this.helper = model;

        model.getExtensionFunctions().forEach(ed -> {
            // Only the first saved config with a matching name is used, and saved entries with no
            // matching declared function get no node.
            ExtensionFunctionConfig c = config.stream()
                    .filter(elem -> Objects.equals(elem.name, ed.getName()))
                    .findFirst()
                    .orElse(null);

            add(new ExtensionFunctionNode(this, ed, c));
        });
    }

    ComponentScriptingEditContext getContext() {
        return helper;
    }

    /**
     * All children are extension function nodes because the constructor adds nothing else; nodes
     * that are not configured are left out.
     */
    List<ExtensionFunctionConfig> createConfig() {
        return Collections.list(children())
                .stream()
                .map(o -> (ExtensionFunctionNode) o)
                .filter(ExtensionFunctionNode::isConfigured)
                .map(o -> o.getMutableConfig().getConfig())
                .collect(Collectors.toList());
    }
}
