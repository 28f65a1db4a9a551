/*
 * Groups custom-method nodes in a Custom Methods folder whose last child is an add node.
 * Double-clicking that node builds a default method and inserts it through the edit context.
 * createConfig collects the method configs from the children in order and skips the add node.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.config.CustomMethodConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

class CustomMethodsFolder extends DefaultMutableTreeNode {

    private final ComponentScriptingEditContext helper;

    CustomMethodsFolder(ComponentScriptingEditContext model, List<CustomMethodConfig> config) {
        super("Custom Methods");
        this.helper = model;

        // A null list gives an empty folder. The add node is appended after the methods so it ends
        // up last.
        if (config != null)
            config.forEach(m -> add(new CustomMethodNode(this, m)));

        add(new AddMethodNode());
    }

    ComponentScriptingEditContext getContext() {
        return helper;
    }

    List<CustomMethodConfig> createConfig() {
        return Collections.list(children())
            .stream()
            .filter(o -> o instanceof CustomMethodNode)
            .map(o -> ((CustomMethodNode) o).getMutableConfig().getConfig())
            .collect(Collectors.toList());
    }

    private void addMethod() {
        CustomMethodConfig method = new CustomMethodConfig();
        method.name = "newMethod";
        method.params = new ArrayList<>();
        method.script = "\t# implement your method here";

        CustomMethodNode newChild = new CustomMethodNode(this, method);
        newChild.getMutableConfig().setChanged(true);

        // Inserting at the child count minus one places the new method just above the add node.
        // For example, with two methods the count is 3, so the new node goes to index 2.
        helper.insert(this, newChild, getChildCount() - 1);
    }

    private class AddMethodNode extends DefaultMutableTreeNode implements ScriptTreeNode {

        AddMethodNode() {
            super("Add method...");
        }

        @Override
        public void onDoubleClick() {
            addMethod();
        }

        @Override
        public boolean isMeta() {
            return true;
        }

        @Override
        public Optional<Icon> getIcon() {
            return Optional.of(VectorIcons.get("add"));
        }
    }
}
