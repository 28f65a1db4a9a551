/*
 * Tree node for one custom method in the scripting tree, stored under a ("custom-method", name)
 * pair as its user object. The given config is wrapped in a MutableCustomMethodConfig whose change
 * listener re-keys the node after a rename and reports every change through the parent folder's
 * context. createEditor builds a CustomMethodEditor on demand and passes it the other methods'
 * names for duplicate checks. The popup actions remove or duplicate the node through the same
 * context.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.perspective.common.config.CustomMethodConfig;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

/**
 * Represents a single custom method for a {@link com.garvozo.perspective.designer.model.ComponentNode}.
 */
public class CustomMethodNode extends DefaultMutableTreeNode implements ScriptTreeNode {

    private final CustomMethodsFolder parentFolder;
    private final MutableCustomMethodConfig mutableConfig;

    /**
     * The fixed first element tags the key as a custom method, e.g. makeKey("reset") gives
     * ("custom-method", "reset").
     */
    public static Pair<String, String> makeKey(String methodName) {
        return Pair.of("custom-method", methodName);
    }


    CustomMethodNode(CustomMethodsFolder parentFolder, CustomMethodConfig config) {
        super(makeKey(config.name));
        this.parentFolder = parentFolder;
        this.mutableConfig = new MutableCustomMethodConfig(config);

        this.mutableConfig.addChangeListener(e -> {
            // The key is rebuilt only when the name differs, e.g. a rename from "reset" to
            // "resetAll" sets ("custom-method", "resetAll"), while a script-only edit keeps the
            // key.
            if (!Objects.equals(mutableConfig.getName(), key().getRight())) {
                setUserObject(makeKey(mutableConfig.getName()));
            }

            // Every change, renamed or not, is passed to the context's update.
            parentFolder.getContext().update(this);
        });
    }

    private Pair<String, String> key() {
        // This unchecked cast holds because the constructor and the change listener only ever set
        // user objects made by makeKey.
        return (Pair<String, String>) getUserObject();
    }

    public MutableCustomMethodConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(new CustomMethodEditor(parentFolder.getContext(), mutableConfig, existingNames()));
    }

    private @NonNull List<String> existingNames() {
        // The count includes this node, so a count of 1 or less means there are no siblings.
        int nameCount = parentFolder.getChildCount();
        // With at most this node in the folder, there are no other names to clash with.
        if (nameCount <= 1) {
            return Collections.emptyList();
        }

        List<String> names = parentFolder.createConfig().stream()
                .map(n -> n.name)
                .collect(Collectors.toList());
        // List.remove(Object) drops only the first match, so this node's own current name is not
        // reported back to its editor as a duplicate.
        names.remove(mutableConfig.getName());
        return names;
    }

    private final Action delete = new BaseAction("Actions.Remove") {
        @Override
        public void actionPerformed(ActionEvent e) {
            parentFolder.getContext().remove(parentFolder, CustomMethodNode.this);
        }
    };

    private final Action duplicate = new BaseAction("Actions.Duplicate") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Index + 1 places the copy directly after this node in the folder.
            int index = parentFolder.getIndex(CustomMethodNode.this) + 1;
            CustomMethodNode newNode = new CustomMethodNode(parentFolder, mutableConfig.getConfig());
            // The copy starts with this method's current settings, name included, and is marked
            // changed so it counts as unsaved.
            newNode.getMutableConfig().setChanged(true);
            parentFolder.getContext().insert(parentFolder, newNode, index);
        }
    };

    @Override
    public boolean isChanged() {
        return mutableConfig.isChanged();
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(VectorIcons.getInteractive("functions"));
    }

    @Override
    public List<Action> getPopupActions() {
        return Arrays.asList(delete, duplicate);
    }

}
