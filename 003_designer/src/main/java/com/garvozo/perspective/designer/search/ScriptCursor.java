/*
 * Makes the scripts held in one `ScriptConfig` searchable: custom methods, message handlers and
 * extension functions. `initialize` adds one child cursor for each entry of each non-null list.
 * The child classes are inner classes, so they share this cursor's context, view path and
 * component path. Each child builds `DefaultSearchObject`s whose handlers write edits back into
 * the config entry and ask the context to save the view. Editing is enabled only for views that
 * are local to the project.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.ignition.designer.findreplace.DefaultSearchObject;
import com.garvozo.perspective.common.config.CustomMethodConfig;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;
import com.garvozo.perspective.common.config.MessageHandlerConfig;
import com.garvozo.perspective.common.config.ScriptConfig;

public class ScriptCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final StringPath componentPath;

    private final ScriptConfig scriptConfig;

    ScriptCursor(
            ViewSearchContext context,
            ResourcePath viewPath,
            StringPath componentPath,
            ScriptConfig scriptConfig) {

        this.context = context;
        this.viewPath = viewPath;
        this.componentPath = componentPath;

        this.scriptConfig = scriptConfig;
    }

    @Override
    protected void initialize() {

        // A null config means there are no scripts; null lists are skipped one by one below.
        if (scriptConfig == null)
            return;

        if (scriptConfig.customMethods != null) {
            scriptConfig.customMethods.forEach(config ->
                addSearchCursor(new CustomMethodSearchCursor(config)));
        }

        if (scriptConfig.messageHandlers != null) {
            scriptConfig.messageHandlers.forEach(config ->
                addSearchCursor(new MessageHandlerSearchCursor(config)));
        }

        if (scriptConfig.extensionFunctions != null) {
            scriptConfig.extensionFunctions.forEach(config ->
                addSearchCursor(new ExtensionFunctionSearchCursor(config)));
        }

    }

    /**
     * Adds two searchable fields for a custom method, its name and its script body, both labelled
     * with the method name.
     */
    class CustomMethodSearchCursor extends AbstractDeferredCursor {

        final CustomMethodConfig config;

        CustomMethodSearchCursor(CustomMethodConfig config) {
            this.config = config;
        }

        @Override
        protected void initialize() {

            // A null list element is tolerated and adds nothing.
            if (config == null)
                return;

            // Renaming through this object changes `config.name`, but the location text was
            // already formatted with the old name and is not rebuilt.
            addSearchObject(DefaultSearchObject.newBuilder()
                .setLocation(
                    "%s (Custom Method '%s')",
                    context.getComponentLocation(viewPath, componentPath),
                    config.name)
                .setPropertyName("Method Name")
                .setValue(config.name)
                .whenAltered(newName -> {
                    config.name = newName;
                    context.notifyViewUpdated(viewPath);
                })
                .onLocate(() -> context.open(viewPath))
                .setMutable(context.isLocal(viewPath))
                .build());

            // The label reuses the name as it was when `initialize` ran, even if the name object
            // above is later edited.
            addSearchObject(DefaultSearchObject.newBuilder()
                .setLocation(
                    "%s (Custom Method '%s')",
                    context.getComponentLocation(viewPath, componentPath),
                    config.name)
                .setPropertyName("Script")
                .setValue(config.script)
                .whenAltered(newScript -> {
                    // Changes the script in place on the shared config, then schedules the view to
                    // be saved through the context.
                    config.script = newScript;
                    context.notifyViewUpdated(viewPath);
                })
                .onLocate(() -> context.open(viewPath))
                .setMutable(context.isLocal(viewPath))
                .build());
        }
    }

    /**
     * Adds two searchable fields for a message handler, its message type key and its script, both
     * labelled with the message type.
     */
    class MessageHandlerSearchCursor extends AbstractDeferredCursor {

        final MessageHandlerConfig config;

        MessageHandlerSearchCursor(MessageHandlerConfig config) {
            this.config = config;
        }

        @Override
        protected void initialize() {

            if (config == null)
                return;

            addSearchObject(DefaultSearchObject.newBuilder()
                .setLocation(
                    "%s (Message Handler '%s')",
                    context.getComponentLocation(viewPath, componentPath),
                    config.messageType)
                .setPropertyName("Message Type Key")
                .setValue(config.messageType)
                .whenAltered(newKey -> {
                    // Changing the key changes which message this handler answers to, because it
                    // is the same field the label and the lookup value come from.
                    config.messageType = newKey;
                    context.notifyViewUpdated(viewPath);
                })
                .onLocate(() -> context.open(viewPath))
                .setMutable(context.isLocal(viewPath))
                .build());

            addSearchObject(DefaultSearchObject.newBuilder()
                .setLocation(
                    "%s (Message Handler '%s')",
                    context.getComponentLocation(viewPath, componentPath),
                    config.messageType)
                .setPropertyName("Script")
                .setValue(config.script)
                .whenAltered(newScript -> {
                    config.script = newScript;
                    context.notifyViewUpdated(viewPath);
                })
                .onLocate(() -> context.open(viewPath))
                .setMutable(context.isLocal(viewPath))
                .build());
        }
    }

    /**
     * Only the script of an extension function is searchable; its name appears in the label but
     * cannot be found or replaced.
     */
    class ExtensionFunctionSearchCursor extends AbstractDeferredCursor {

        final ExtensionFunctionConfig config;

        ExtensionFunctionSearchCursor(ExtensionFunctionConfig config) {
            this.config = config;
        }

        @Override
        protected void initialize() {

            if (config == null)
                return;

            // An extension function with no script adds nothing, unlike the other two kinds, which
            // still add a script object when the script is null.
            if (config.script == null)
                return;

            addSearchObject(DefaultSearchObject.newBuilder()
                .setLocation(
                    "%s (Extension Function '%s')",
                    context.getComponentLocation(viewPath, componentPath),
                    config.name)
                .setPropertyName("Script")
                .setValue(config.script)
                .whenAltered(newScript -> {
                    config.script = newScript;
                    context.notifyViewUpdated(viewPath);
                })
                .onLocate(() -> context.open(viewPath))
                .setMutable(context.isLocal(viewPath))
                .build());
        }
    }


}
