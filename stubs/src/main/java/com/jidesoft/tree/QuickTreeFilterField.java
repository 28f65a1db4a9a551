// Stand-in for JIDE's com.jidesoft.tree.QuickTreeFilterField (not in jide-oss).
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;

import javax.swing.tree.TreeModel;
/**
 * A filter field whose display tree model shows only the nodes matching its text.
 */
public class QuickTreeFilterField extends QuickFilterField {
    private final FilterableTreeModel displayTreeModel;

    public QuickTreeFilterField(TreeModel treeModel) {
        displayTreeModel = new FilterableTreeModel(treeModel);
    }

    public FilterableTreeModel getDisplayTreeModel() {
        return displayTreeModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyFilter(String text) {
        displayTreeModel.setFilter(text == null || text.isEmpty() ? null : (Filter<Object>) getFilter());
    }

    private javax.swing.JTree tree;
    private TreeModel treeModel;

    /** The tree that shows the filtered model; kept only. */
    public void setTree(javax.swing.JTree tree) {
        this.tree = tree;
    }

    /** The unfiltered model the field filters; kept only. */
    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }
}
