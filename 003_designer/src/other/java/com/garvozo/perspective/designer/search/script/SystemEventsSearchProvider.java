/*
 * Supplies the Designer's find/replace with the project's session event scripts, and reads the
 * stored system-events resource into a config object. retrieveSearchableObjects loads the parent's
 * target object. If one exists, migrateToResources has the ViewWorkspace migrate the system event
 * scripts before any resources are collected. It then walks every SessionEventScriptType: it
 * fetches one singleton resource for each single-page type, or all resources of the type for
 * message and key-event handlers. Each resource is wrapped into a search object through the
 * workspace. deserialize parses the resource bytes as JSON into SystemEventsConfig.
 */
package com.garvozo.perspective.designer.search.script;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.ScriptConfigSearchProvider;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.scriptseditor.SessionEventScriptType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SystemEventsSearchProvider extends ScriptConfigSearchProvider<SystemEventsConfig> {

    public SystemEventsSearchProvider(
        DesignerContext context,
        String name,
        ResourceType resourceType,
        Runnable locateFunc,
        ResourceWorkspace workspace
    ) { super(context, name, resourceType, locateFunc, workspace); }


    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> searchObjects,
        TaskProgressListener progress
    ) {
        progress.setIndeterminate(true);

        loadTargetObject();

        // Migration runs only when a target object was loaded, and always before the resource
        // lookups below.
        if (getTargetObject() != null)
            migrateToResources();

        var aggregator = new SearchObjectAggregator();
        var project = getContext().getProject();

        // Each type is handled by one of the two cases; a type that matches neither adds nothing.
        for (var scriptType : SessionEventScriptType.values()) {
            switch (scriptType) {
                // For script events that are singleton pages, load those resources directly
                case STARTUP, SHUTDOWN, PAGE_STARTUP, BLUETOOTH, BARCODE, AUTH_CHALLENGE, ACCELEROMETER, NFC_SCAN -> project
                    .getSingletonResource(scriptType.getResourceType())
                    .ifPresent(resource -> aggregator.add(
                        scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource)));
                // For message and key event handlers, which are multi-resources, get a list and use those resources
                case MESSAGE, KEY_EVENT -> project.getResourcesOfType(scriptType
                    .getResourceType())
                    .stream()
                    .map(resource -> scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource))
                    .filter(Objects::nonNull)
                    .forEach(aggregator::add);
            }
        }

        return aggregator;
    }


    @Override
    protected SystemEventsConfig deserialize(Resource resource) throws Exception {
        // A null resource, missing or empty data and unparsable JSON all leave the Optional empty.
        // orElseThrow turns that into NoSuchElementException instead of returning null.
        return Optional.ofNullable(resource)
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .flatMap(data -> {
                try {
                    JsonObject json = JsonParser.parseReader(data.getBytesAsReader()).getAsJsonObject();
                    return Optional.of(SystemEventsConfig.fromJson(json));
                } catch (JsonParseException ex) {
                    // The exception itself is not logged; the empty result becomes a throw at
                    // orElseThrow.
                    getLogger().error("Found invalid system events json in project");
                    return Optional.empty();
                }
            })
            .orElseThrow();
    }


    /**
     * Invoked from retrieveSearchableObjects. It casts the workspace to ViewWorkspace, so this
     * provider depends on being constructed with one.
     */
    @Override
    protected void migrateToResources() {
        ((ViewWorkspace) workspace).migrateSystemEventScripts();
    }


}
