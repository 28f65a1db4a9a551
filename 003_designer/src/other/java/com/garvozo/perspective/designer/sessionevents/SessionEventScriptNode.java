/*
 * Builds the designer navigation node that groups session event scripts and reads its
 * configuration from the project's system events singleton resource. Its children come from the
 * registered session event script types, one node per type, sorted by the inherited comparator.
 * The configuration is parsed from JSON, and unreadable data is logged and treated as absent. A
 * change to this node's own resource type or to any singleton script type forces the node to be
 * rebuilt.
 */
package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.navtree.EventScriptSingletonNode;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.scriptseditor.SessionEventScriptType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SessionEventScriptNode extends EventScriptSingletonNode {

    private final ViewWorkspace workspace;

    public SessionEventScriptNode(ViewWorkspace workspace) {
        // Binds the node to the system events resource type, which later feeds the base class's
        // getResourceType check in requiresRecreate.
        super(workspace.getContext(), SystemEventsConfig.RESOURCE_TYPE, 1);

        this.workspace = workspace;

        setName("SessionEventScripts");
        setText(BundleUtil.get().getString("perspective.SessionEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-client.png"));
        setTooltip(BundleUtil.get().getString("perspective.SessionEvents.Desc"));
    }

    @Override
    protected SystemEventsConfig deserializeConfig(Resource resource) {
        // The argument only serves as a presence check; the data itself is fetched again from the
        // project's singleton below.
        if (resource == null) {
            return null;
        }

        // A missing singleton, no data, or an empty byte payload each end in null rather than an
        // exception.
        return context.getProject().getSingletonResource(SystemEventsConfig.RESOURCE_TYPE)
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .flatMap(data -> {
                try {
                    JsonObject json = JsonParser.parseReader(data.getBytesAsReader()).getAsJsonObject();
                    return Optional.of(SystemEventsConfig.fromJson(json));
                } catch (JsonParseException ex) {
                    // Malformed JSON is logged with the project name and mapped to null, the same
                    // as missing data.
                    log.warnf("Found invalid system events json in project %s", context.getProject().getName(), ex);
                    return Optional.empty();
                }
            }).orElse(null);
    }

    protected Set<ResourceType> getResourceTypes() {
        return SessionEventScriptType.BY_RESOURCE_TYPE.keySet();
    }

    protected List<AbstractNavTreeNode> loadChildren() {
        // When nodes are hidden, the tree shows this node with no children.
        if (shouldHideNodes()) {
            return Collections.emptyList();
        }

        return SessionEventScriptType.BY_RESOURCE_TYPE.values().stream()
            .map(type -> type.createNode(workspace))
            .sorted(EVENT_RESOURCE_COMPARATOR)
            .toList();
    }

    @Override
    protected boolean requiresRecreate(ResourceId id) {
        // Rebuilt on every call from the type map, so it keeps only the script types marked as
        // singletons.
        Set<ResourceType> singletonTypes = getResourceTypes().stream()
            .filter(type -> SessionEventScriptType.BY_RESOURCE_TYPE.get(type).isSingleton())
            .collect(Collectors.toUnmodifiableSet());

        // A rebuild happens if the base class asks for one, if the id matches this node's own
        // resource type, or if it belongs to a singleton script type.
        return super.requiresRecreate(id)
            || id.getResourceType().equals(getResourceType())
            || singletonTypes.contains(id.getResourceType());
    }
}
