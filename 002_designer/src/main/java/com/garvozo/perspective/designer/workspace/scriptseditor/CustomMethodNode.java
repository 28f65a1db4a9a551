/*
 * Represents one custom method in the script tree and keeps a MutableCustomMethodConfig whose
 * change events relabel the node and refresh the tree. Its user object is a ("custom-method",
 * name) pair that is replaced when the name changes. Its popup actions remove the node or insert a
 * copy right after it, both through the shared edit context. createEditor opens a
 * CustomMethodEditor on the same mutable config and hands it the sibling names to check for
 * duplicates.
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

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;

public class CustomMethodNode extends DefaultMutableTreeNode implements ScriptTreeNode {

    private final CustomMethodsFolder parentFolder;
    private final MutableCustomMethodConfig mutableConfig;

    public static Pair<String, String> makeKey(String methodName) {
        return Pair.of("custom-method", methodName);
    }

    CustomMethodNode(CustomMethodsFolder parentFolder, CustomMethodConfig config) {
        super(makeKey(config.name));
        this.parentFolder = parentFolder;
        this.mutableConfig = new MutableCustomMethodConfig(config);

        // The key is swapped only when the name differs from the stored one, but the model is
        // notified on each change event so the node is redrawn.
        mutableConfig.addChangeListener(e -> {
            if (!Objects.equals(mutableConfig.getName(), key().getRight())) {
                setUserObject(makeKey(mutableConfig.getName()));
            }
            // always needs to update, otherwise renaming methods won't react properly
            parentFolder.getContext().update(this);
        });
    }

    private Pair<String, String> key() {
        //noinspection unchecked
        return (Pair<String, String>) getUserObject();
    }

    public MutableCustomMethodConfig getMutableConfig() {
        return mutableConfig;
    }

    @Override
    public Optional<CommitablePanel> createEditor() {
        return Optional.of(
            new CustomMethodEditor(
                parentFolder.getContext(),
                mutableConfig,
                existingNames()
            )
        );
    }

    @Nonnull
    private List<String> existingNames() {
        int nameCount = parentFolder.getChildCount();

        // With one child or none there are no sibling names to compare. Otherwise, with methods
        // foo and bar plus the add node, editing foo yields [bar], since one occurrence of the
        // node's own name is removed below.
        if (nameCount <= 1)
            return Collections.emptyList();

        List<String> names = parentFolder.createConfig()
            .stream()
            .map(n -> n.name)
            .collect(Collectors.toList());

        // remove the name this editor is currently editing so that we don't display an error
        // when updating the name via the editor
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
            // The copy goes at the next index, directly below this node. It is built from a
            // snapshot of this node's current config and flagged as changed.
            int index = parentFolder.getIndex(CustomMethodNode.this) + 1;

            // create the new node based on the current state of this node
            CustomMethodNode newNode = new CustomMethodNode(parentFolder, mutableConfig.getConfig());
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
        return Optional.of(VectorIcons.get("functions"));
    }

    @Override
    public List<Action> getPopupActions() {
        return Arrays.asList(delete, duplicate);
    }
}
