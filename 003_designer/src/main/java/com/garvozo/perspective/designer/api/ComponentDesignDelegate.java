package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;

import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.jspecify.annotations.NonNull;

/**
 * Component types can provide a delegate implementation, that will provide additional
 * functionality when the component is selected on the workspace.
 */
public interface ComponentDesignDelegate {

    /**
     * Off unless a component type overrides this; the default delegate offers no piping behavior.
     */
    default boolean isPipingEnabled() {
        return false;
    }

    /**
     * Returns null when there is no deep-selection editor, so callers must null-check before
     * adding it to a pane.
     */
    default JComponent createDeepSelectionEditor(DesignerComponentStoreBridge bridge) {
        return null;
    }

    /**
     * Empty means the component contributes no toolbar for deep selection; the result itself is
     * never null.
     */
    default @NonNull Optional<DeepSelectToolbar> deepSelectionToolbarButtons(@NonNull ViewResourceEditor editor) {
        return Optional.empty();
    }

    /**
     * @param selection the current selection.
     *
     * @return an (optional) editor to show in the right side view inspector pane when the passed selection is active.
     */
    default JComponent createSelectionEditor(ComponentSelection selection) {
        return null;
    }

    /**
     * Controls whether the given delegate provides drop target capabilities. If it does, use {@code adapter} to deliver
     * property updates.
     *
     * @param adapter the adapter to use to apply property updates, when needed.
     */
    default boolean onTagDrop(DesignAdapter adapter, String indexPath, List<NodeBrowseInfo> tags) {
        // Returning false means the drop was not handled here; an override that returns true owns
        // the property updates made through the adapter.
        return false;
    }

    /**
     * Does nothing by default, so no listener is attached unless a component type supplies one.
     */
    default void installDocumentListener(PropertyType refreshOn, DocumentModel documentModel) {

    }

    /**
     * Buttons for the deep-selection toolbar, enabled together and told about each selection
     * change.
     */
    interface DeepSelectToolbar {
        @NonNull List<AbstractButton> getToolbarButtons();

        void setEnabled(boolean enabled);

        void onSelectionChange(@NonNull SelectionChangeEvent event);
    }
}
