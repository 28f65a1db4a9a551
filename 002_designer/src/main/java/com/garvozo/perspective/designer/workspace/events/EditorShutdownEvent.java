/*
 * Carries no data; AbstractComponentEditorFrame.onEditorShutdown receives it from the editor's
 * event bus and cancels the frame.
 */
package com.garvozo.perspective.designer.workspace.events;

public final class EditorShutdownEvent { }
