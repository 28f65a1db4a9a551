package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.jidesoft.popup.JidePopup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * A popup chooser for selecting UDTs from the Tag Browser using a simple
 * {@link TagBrowserTree} view.
 */
public class BrowseUdtsPopup extends JPanel {

    /** The actualized popup */
    private final JidePopup popup;

    /** The tree the user uses to select UDTs */
    private final JTree tree;

    /** Callback on UDT selection, occurs in either a Tag Tree double-click or when user clicks OK */
    private final Consumer<TagPath> onUdtChosen;

    /**
     * onUdtChosen is called with the full tag path of the chosen UDT type node. It runs from the
     * OK button or a double-click on such a node.
     */
    public BrowseUdtsPopup(DesignerContext context, Consumer<TagPath> onUdtChosen) {
        super(new MigLayout());
        this.onUdtChosen = onUdtChosen;

        setPreferredSize(new Dimension(250, 400)); // this is the pref size of the popup

        // The tree omits the "client" provider and lists only data types, where UDT definitions
        // live.
        tree = TagBrowserTree.getBuilder()
            .displaySimple()
            .withoutProviders(new String[]{"client"})
            .dataTypesOnly()
            .build(context);

        Listen.toDoubleClick(
            tree,
            this::onTreeDoubleClick
        );

        popup = newPopup();
        popup.setContentPane(this);
        // Focus lands on the tree when shown, so the keyboard can browse at once.
        popup.setDefaultFocusComponent(tree);

        // Build the layout when the popup is about to be shown
        Listen.toPopupMenu(popup)
            .onWillBecomeVisible(this::initializeTree);
    }

    /** Creates the popup; subclasses can override */
    protected JidePopup newPopup() {
        return new JidePopup();
    }

    public void showPopup(Component owner) {
        // Set on every call so the popup anchors to whichever component asked to open it.
        popup.setOwner(owner);

        // A second call while open closes the popup, so one button can toggle it.
        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            popup.showPopup();
        }
    }

    protected void initializeTree() {
        // Clears the last layout so reopening does not stack a second tree and button.
        removeAll();

        // A new listener is added on every showing, so after n showings n listeners run. They all
        // set the same enabled state, so the result is unchanged.
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            // OK is enabled only while the lead selection is a UDT type node. A null path disables
            // it.
            okAction.setEnabled(getUdtFromPath(path).isPresent());
        });

        add(new JScrollPane(tree), "push, grow, wrap");

        add(new JButton(okAction), "ax 50%");

        revalidate();
        repaint();
    }

    /**
     * Starts disabled until a UDT is selected. A press on a non-UDT selection still hides the
     * popup, with no callback.
     */
    private final Action okAction = new BaseAction("Actions.OK") {
        { setEnabled(false); }

        @Override
        public void actionPerformed(ActionEvent e) {
            maybeSelectPath(tree.getSelectionPath());
            popup.hidePopup();
        }
    };

    private void onTreeDoubleClick() {
        // A double-click on anything but a UDT type node leaves the popup open, so folders can be
        // expanded.
        if (maybeSelectPath(tree.getSelectionPath())) {
            popup.hidePopup();
        }
    }

    /**
     * Empty for a null path, for a last component that is not a TagTreeNode, or for a node whose
     * type is not UdtType.
     */
    private Optional<TagPath> getUdtFromPath(@Nullable TreePath path) {
        return Optional.ofNullable(path)
            .map(TreePath::getLastPathComponent)
            .filter(obj -> obj instanceof TagTreeNode)
            .map(obj -> (TagTreeNode) obj)
            .filter(node -> node.getTagType() == TagObjectType.UdtType) // only UDTs
            .map(node -> node.getInfo().getFullPath());
    }

    /** @return true if the tree path points at a UDT and it was passed to the callback */
    private boolean maybeSelectPath(@Nullable TreePath selectedTreePath) {
        Optional<TagPath> udtPath = getUdtFromPath(selectedTreePath);

        if (udtPath.isPresent()) {
            onUdtChosen.accept(udtPath.get());
            return true;
        }

        return false;
    }
}
