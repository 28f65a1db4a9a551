/*
 * Groups a component's pipe names in a "Pipes" folder under its ComponentNode, with one PipeNode
 * per array entry. update either renames the existing PipeNodes in place when the count is
 * unchanged, or rebuilds them when it differs and carries the selected positions across.
 * getComponentPath and getSelection give PipeNodes and callers the owning component and the
 * selected pipe positions.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.Icon;

public class PipesFolderNode extends AbstractNavTreeNode {
    /**
     * Current pipe names; loadChildren builds from it and update replaces it.
     */
    private String[] pipes;
    private InteractiveSvgIcon expandedIcon;

    @Nullable
    private final ViewResourceEditor editor;

    public PipesFolderNode(ViewResourceEditor editor, String[] pipes) {
        this.editor = editor;
        this.pipes = pipes;

        setIcon (InteractiveSvgIcon.createIcon("/images/svgicons/folder-pipes.svg"));
        setName("Pipes");
        setText("Pipes");
        setTooltip("Pipes");

        this.expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/folder-pipes-open.svg");
    }
    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    /**
     * Returns null for a null or empty array; each PipeNode gets its array index.
     */
    public List<AbstractNavTreeNode> loadChildren() {
        if (pipes != null && pipes.length != 0) {
            List<AbstractNavTreeNode> children = new ArrayList<>(pipes.length);
            for (int index = 0; index < pipes.length; index++) {
                children.add(new PipeNode(editor, index, pipes[index]));
            }
            return children;
        }
        return null;
    }

    @Override
    public ComponentNode getParent() {
        return (ComponentNode) parent;
    }

    /**
     * Positions of the selected loaded children; empty when none are loaded.
     */
    public List<Integer> getSelection() {
        ArrayList<Integer> selection = new ArrayList<>();
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                if (children.get(i).isSelected()) {
                    selection.add(i);
                }
            }
        }
        return selection;
    }

    public String getComponentPath() {
        return getParent().getPath();
    }

    /**
     * Requires a non-null array.
     */
    public void update(String[] pipes) {
        // A changed count means the indices no longer line up, e.g. 3 pipes becoming 2, so the
        // children are rebuilt.
        if (getChildCount() != pipes.length) {
            List<Integer> pipesFolderNodeSelection = getSelection();

            // loadChildren reads this field, so it is set before recreate.
            this.pipes = pipes;
            recreate();

            if (!pipesFolderNodeSelection.isEmpty()) {
                for (int i = 0; i < pipesFolderNodeSelection.size(); i++) {
                    Integer index = pipesFolderNodeSelection.get(i);
                    // Positions past the new count are dropped: with [1, 2] selected and 2 pipes
                    // left, only index 1 is selected again. The first restored entry is passed
                    // true and the rest false.
                    if (index < getChildCount()) {
                        AbstractNavTreeNode node = getChildAt(index);
                        node.select(i == 0);
                    }
                }
            }

        } else {
            this.pipes = pipes;
            // Same count: each PipeNode is renamed in place by position, which assumes every child
            // is a PipeNode.
            for (int i = 0; i < getChildCount(); i++) {
                ((PipeNode)getChildAt(i)).update(pipes[i]);
            }
        }
    }
}
