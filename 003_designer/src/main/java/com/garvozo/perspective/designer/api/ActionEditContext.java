package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame;

import org.jspecify.annotations.Nullable;

/**
 * Services that an action editor panel uses while it is shown inside the action editor frame.
 */
public interface ActionEditContext {

    DesignerContext getDesignerContext();

    DesignAdapter getEditor();

    ActionEditorFrame getEditFrame();

    /**
     * This is the event that an action editor was invoked for, or empty if
     * it was not associated with a particular event. E.g. for a viewing
     * messages there i no particular event that is being handled.
     */
    String getEvent();

    /**
     * This is an event description that an action editor was invoked for, or empty if
     * it was not associated with a particular event. E.g. for a viewing messages there i no
     * particular event that is being handled.
     */
    String getEventDescription();

    /**
     * All actions that accept configuration are required to notify their container
     * when they change parameters. This method indicates that configuration has changed.
     */
    void notifyConfigChanged();

    /**
     * If this action is being invoked by an event, then there may be schema information available
     * that describes the event payload. This method should return a {@link JsonSchema} highlighted
     * what sort of structured data might be expect to be passed as an argument to this action.
     * <p>
     * Not all event types or action delegates are dynamically typed, so this schema could be non-existent.
     */
    @Nullable JsonSchema getEventObjectSchema();

}
