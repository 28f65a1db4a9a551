// Stand-in for JIDE's com.jidesoft.tree.FilterableTreeModel (not in jide-oss).
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Shows the nodes of a source model that pass the filter, along with the ancestors of those nodes.
 */
public class FilterableTreeModel extends DefaultTreeModel {
    private final TreeModel source;
    private Filter<Object> filter;

    public FilterableTreeModel(TreeModel source) {
        super((TreeNode) source.getRoot());
        this.source = source;
    }

    public void setFilter(Filter<Object> filter) {
        this.filter = filter;
        reload();
    }

    private boolean isShown(Object node) {
        if (filter == null || !filter.isValueFiltered(node)) {
            return true;
        }
        for (int i = 0; i < source.getChildCount(node); i++) {
            if (isShown(source.getChild(node, i))) {
                return true;
            }
        }
        return false;
    }

    private List<Object> shownChildren(Object parent) {
        List<Object> children = new ArrayList<>();
        for (int i = 0; i < source.getChildCount(parent); i++) {
            Object child = source.getChild(parent, i);
            if (isShown(child)) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return filter == null ? source.getChild(parent, index) : shownChildren(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return filter == null ? source.getChildCount(parent) : shownChildren(parent).size();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return filter == null ? source.getIndexOfChild(parent, child) : shownChildren(parent).indexOf(child);
    }

    @Override
    public boolean isLeaf(Object node) {
        return source.isLeaf(node);
    }
}
