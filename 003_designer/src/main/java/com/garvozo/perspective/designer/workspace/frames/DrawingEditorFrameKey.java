/*
 * Identifies a drawing editor frame by its design adapter and component string, and supplies a
 * separate binding-editor adapter for that frame. The binding adapter forwards its reads (event
 * bus, selections, view structure, component store) to the wrapped editor and takes its bridge
 * from the workspace's view editor. Property edits made through it are not applied but posted as a
 * DrawingPropertyConfigChangeEvent on the editor's event bus. Equality and hashing use only the
 * editor and component, so keys that differ only in workspace compare equal.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.drawingeditor.DrawingEditorFrame;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.DeepSelection;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.events.DrawingPropertyConfigChangeEvent;
import com.garvozo.perspective.designer.workspace.propertyeditor.AbstractDesignAdapter;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class DrawingEditorFrameKey implements DrawingEditorFrame.DrawingFrameKey {
    /**
     * Built once per key, so each call to getBindingsEditor returns this same instance.
     */
    final DesignAdapter bindingEditor;
    final DesignAdapter editor;
    final ViewWorkspace workspace;
    final String component;

    public DrawingEditorFrameKey(DesignAdapter editor, ViewWorkspace workspace, String component) {
        // The anonymous adapter closes over the constructor parameters, not the fields, so
        // assigning the fields afterwards does not affect it.
        this.bindingEditor = new AbstractDesignAdapter(workspace.getContext()) {

            @Override
            protected JavaJsBridge getBridge() {
                // Looked up on every call, so it follows whichever view editor the workspace holds
                // at that moment.
                return workspace.getViewEditor().getBridge();
            }

            @Override
            public EventBus getEventBus() {
                return editor.getEventBus();
            }

            @Override
            public @Nullable DeepSelection getDeepSelection() {
                return editor.getDeepSelection();
            }

            @Override
            public @Nullable JsObject getDesignerComponentStore() {
                return editor.getDesignerComponentStore();
            }

            @Override
            public ComponentSelection getSelection() {
                return editor.getSelection();
            }

            @Override
            public ViewStructure getViewStructure() {
                return editor.getViewStructure();
            }

            // Post property changes to the editor's event bus instead of applying them directly
            @Override
            public void alterPropertyConfigs(List<PropertyConfigChange> changes, boolean createUndoAction, QualifiedValue lastQualifiedValue) {
                // The event carries only the changes and the last value; createUndoAction is not
                // included.
                editor.getEventBus().post(new DrawingPropertyConfigChangeEvent(changes, lastQualifiedValue));
            }

            // The binding editor applies one change at a time; it goes to the drawing the same way
            @Override
            public void alterPropertyConfig(PropertyConfigChange change, boolean createUndoAction) {
                // A single change is wrapped in a one-element list and sent with a null last
                // value.
                alterPropertyConfigs(List.of(change), createUndoAction, null);
            }
        };
        this.editor = editor;
        this.component = component;
        this.workspace = workspace;
    }


    @Override
    public DesignAdapter getEditor() {
        return editor;
    }

    @Override
    public DesignAdapter getBindingsEditor() {
        return bindingEditor;
    }

    @Override
    public String getComponent() {
        return component;
    }

    public ViewWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a DrawingEditorFrameKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DrawingEditorFrameKey frameKey = (DrawingEditorFrameKey) o;
        if (!editor.equals(frameKey.editor)) {
            return false;
        }
        return component.equals(frameKey.component);
    }

    @Override
    public int hashCode() {
        // Combines the same two hashes that equals compares, e.g. editor hash 2 and component hash
        // 5 give 31*2+5 = 67.
        int result = editor.hashCode();
        result = 31 * result + component.hashCode();
        return result;
    }
}
