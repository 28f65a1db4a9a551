/*
 * Tree node for one extension function in the scripts tree, keyed by an ("extension-function",
 * name) pair. It wraps the saved config, which may be null, in a mutable config. Every state
 * change on that config asks the edit context to update this node. Opening the node builds an
 * editor bound to the same mutable config, so edits and the changed flag are shared between them.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;

public class ExtensionFunctionNode extends DefaultMutableTreeNode implements ScriptTreeNode {
    private final ExtensionFunctionsFolder parentFolder;
    private final ExtensionFunctionDescriptor descriptor;
    private final MutableExtensionFunctionConfig mutableConfig;

    /**
     * The type tag keeps extension function keys apart from message handler keys, which use the
     * same pair shape.
     */
    public static Pair<String, String> makeKey(String name) {
        return Pair.of("extension-function", name);
    }

    ExtensionFunctionNode(ExtensionFunctionsFolder parentFolder, ExtensionFunctionDescriptor descriptor, @Nullable ExtensionFunctionConfig config) {
        super(makeKey(descriptor.getName()));

        this.parentFolder = parentFolder;
        this.descriptor = descriptor;
        this.mutableConfig = new MutableExtensionFunctionConfig(descriptor.getName(), config);

        mutableConfig.addChangeListener(e -> parentFolder.getContext().update(this));
    }

    public boolean isConfigured() {
        return mutableConfig.isConfigured(this.descriptor);
    }

    public MutableExtensionFunctionConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(new ExtensionFunctionEditor(parentFolder.getContext(), descriptor, mutableConfig));
    }


    @Override
    public boolean isChanged() {
        return mutableConfig.isChanged();
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(VectorIcons.get("script"));
    }
}
