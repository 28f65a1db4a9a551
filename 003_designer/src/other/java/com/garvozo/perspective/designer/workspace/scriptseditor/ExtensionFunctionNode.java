/*
 * Tree node for one extension function a component offers, stored under an ("extension-function",
 * name) key taken from the descriptor. The saved config, which may be null, is wrapped in a
 * MutableExtensionFunctionConfig. Every change to it is reported through the parent folder's
 * context. createEditor builds an ExtensionFunctionEditor over that same mutable config, so edits
 * land in the object this node reports on. Unlike a custom method node, this key is never rebuilt,
 * since the name comes only from the descriptor.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single extension function of a component.
 */
public class ExtensionFunctionNode extends DefaultMutableTreeNode implements ScriptTreeNode {

    private final ExtensionFunctionsFolder parentFolder;
    private final ExtensionFunctionDescriptor descriptor;
    private final MutableExtensionFunctionConfig mutableConfig;

    public static Pair<String, String> makeKey(String name) {
        return Pair.of("extension-function", name);
    }

    ExtensionFunctionNode(
        ExtensionFunctionsFolder parentFolder,
        ExtensionFunctionDescriptor descriptor,
        @Nullable ExtensionFunctionConfig config) {

        super(makeKey(descriptor.getName()));
        this.parentFolder = parentFolder;
        this.descriptor = descriptor;
        // The name comes from the descriptor, and a null config is handed through as is.
        this.mutableConfig = new MutableExtensionFunctionConfig(descriptor.getName(), config);

        this.mutableConfig.addChangeListener(e -> parentFolder.getContext().update(this));
    }

    public boolean isConfigured() {
        // Whether the function counts as configured is judged against this node's descriptor.
        return mutableConfig.isConfigured(descriptor);
    }

    public MutableExtensionFunctionConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(new ExtensionFunctionEditor(
            parentFolder.getContext(),
            descriptor,
            mutableConfig));
    }

    @Override
    public boolean isChanged() {
        return mutableConfig.isChanged();
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(VectorIcons.getInteractive("script"));
    }

}
