/*
 * Supplies the Designer's find/replace with searchable gateway-event scripts from the open
 * project, and turns a stored events resource into a config object. retrieveSearchableObjects
 * first calls loadTargetObject, then walks every PerspectiveGatewayEventScriptType. Only
 * FORM_SUBMISSION has a case, so each resource of that type is wrapped into a search object
 * through the shared workspace, and null results are dropped. deserialize is the parent's hook for
 * reading one resource: its raw bytes are parsed as JSON and converted with
 * PerspectiveGatewayEventsConfig.fromJson.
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
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class PerspectiveGatewayEventsSearchProvider extends ScriptConfigSearchProvider<PerspectiveGatewayEventsConfig> {

    public PerspectiveGatewayEventsSearchProvider(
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
        // The number of items is not known up front, so progress is shown as indeterminate.
        progress.setIndeterminate(true);

        // Loads the parent's target object before searching; this method does not read the result.
        loadTargetObject();

        var aggregator = new SearchObjectAggregator();
        var project = getContext().getProject();

        // With no open project nothing is collected, and an empty aggregator is returned.
        if (project != null) {
            for (var scriptType : PerspectiveGatewayEventScriptType.values()) {
                switch (scriptType) {
                    // Other script types match no case and add nothing. The workspace is cast to
                    // TabbedResourceWorkspace, the type that createSearchObject takes.
                    case FORM_SUBMISSION -> project
                        .getResourcesOfType(scriptType.getResourceType())
                        .stream()
                        .map(resource -> scriptType.createSearchObject((TabbedResourceWorkspace) workspace, resource))
                        .filter(Objects::nonNull)
                        .forEach(aggregator::add);
                }
            }
        }

        return aggregator;
    }


    @Override
    protected PerspectiveGatewayEventsConfig deserialize(Resource resource) throws Exception {
        // Each missing step leaves an empty Optional: a null resource, no data, zero-length bytes,
        // or JSON that fails to parse. orElseThrow then throws NoSuchElementException, so callers
        // get an exception rather than null.
        return Optional.ofNullable(resource)
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .flatMap(data -> {
                try {
                    JsonObject json = JsonParser.parseReader(data.getBytesAsReader()).getAsJsonObject();
                    return Optional.of(PerspectiveGatewayEventsConfig.fromJson(json));
                } catch (JsonParseException ex) {
                    // The parse error is logged without its exception and collapsed to empty,
                    // which the final orElseThrow turns into a throw.
                    getLogger().error("Found invalid gateway events json in project");
                    return Optional.empty();
                }
            })
            .orElseThrow();
    }


}
