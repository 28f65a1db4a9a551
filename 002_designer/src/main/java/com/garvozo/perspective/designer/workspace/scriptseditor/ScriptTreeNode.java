/*
 * Defines what the script tree asks of each node: double click, editor panel, meta style, changed
 * marker, icon and popup actions. The defaults do nothing, offer nothing or report false.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.Icon;

interface ScriptTreeNode {
    default void onDoubleClick() {

    }

    default Optional<CommitablePanel> createEditor() {
        return Optional.empty();
    }

    default boolean isMeta() {
        return false;
    }

    default boolean isChanged() {
        return false;
    }

    default Optional<Icon> getIcon() {
        return Optional.empty();
    }

    default List<Action> getPopupActions() {
        return Collections.emptyList();
    }
}
