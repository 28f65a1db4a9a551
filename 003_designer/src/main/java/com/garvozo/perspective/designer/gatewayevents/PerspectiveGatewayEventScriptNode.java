/*
 * Shows the project's Perspective gateway event scripts as a node in the designer's navigation
 * tree. The constructor ties the node to a view workspace and to the config's resource type.
 * deserializeConfig reads the project's singleton config resource and parses it as JSON.
 * loadChildren builds one child node for each registered script type. requiresRecreate decides
 * which resource changes force the node to be rebuilt.
 */
package com.garvozo.perspective.designer.gatewayevents;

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
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PerspectiveGatewayEventScriptNode extends EventScriptSingletonNode {

    /**
     * Kept so that loadChildren can create each child node against the same workspace.
     */
    private final ViewWorkspace workspace;

    public PerspectiveGatewayEventScriptNode(ViewWorkspace workspace) {
        super(workspace.getContext(), PerspectiveGatewayEventsConfig.RESOURCE_TYPE, 1);
        this.workspace = workspace;

        // The name stays the fixed string, while the shown text and the tooltip are looked up in
        // the resource bundle.
        setName("GatewayEventScripts");
        setText(BundleUtil.get().getString("perspective.GatewayEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-gateway.png"));
        setTooltip(BundleUtil.get().getString("Actions.GlobalEvents.Desc"));
    }

    /**
     * Reads the project's Perspective gateway events config, or null if it is missing or invalid.
     */
    @Override
    protected PerspectiveGatewayEventsConfig deserializeConfig(Resource resource) {
        // The passed resource is only checked for null; the data is fetched again from the
        // project's singleton resource of the config type.
        if (resource == null || context.getProject() == null) {
            return null;
        } else {
            // A resource with no data or with empty bytes skips parsing and yields null.
            return context.getProject().getSingletonResource(PerspectiveGatewayEventsConfig.RESOURCE_TYPE)
                .flatMap(Resource::getData)
                .filter(ImmutableBytes::hasBytes)
                .flatMap(data -> {
                    try {
                        JsonObject o = JsonParser.parseReader(data.getBytesAsReader()).getAsJsonObject();
                        return Optional.of(PerspectiveGatewayEventsConfig.fromJson(o));
                    } catch (JsonParseException ex) {
                        // Malformed JSON is logged with the project name and turned into an empty
                        // Optional, so the method returns null rather than throwing.
                        log.warnf("Found invalid Perspective Gateway Events JSON in project %s", context.getProject().getName(), ex);
                        return Optional.empty();
                    }
                })
                .orElse(null);
        }
    }

    /**
     * The resource types provided by {@link PerspectiveGatewayEventScriptType}.
     */
    protected Set<ResourceType> getResourceTypes() {
        // This is a key set view of the registry map, so it lists exactly the types that
        // loadChildren creates nodes for.
        return PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.keySet();
    }

    protected List<AbstractNavTreeNode> loadChildren() {
        // While the nodes are hidden, the node reports no children at all.
        if (shouldHideNodes()) {
            return Collections.emptyList();
        } else {
            // sorted() uses the nodes' natural ordering, so the child order does not depend on how
            // the map iterates; toList gives an unmodifiable list.
            return PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.values().stream()
                .<AbstractNavTreeNode>map(type -> type.createNode(workspace))
                .sorted()
                .toList();
        }
    }

    @Override
    protected boolean requiresRecreate(ResourceId id) {
        // The set of singleton script types is rebuilt from the registry on every call.
        Set<ResourceType> singletonTypes = getResourceTypes().stream()
            .filter(type -> PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.get(type).isSingleton())
            .collect(Collectors.toUnmodifiableSet());
        // A change to this node's own config type, or to any singleton script type, forces a
        // rebuild; a change to a non-singleton script type does so only if the parent class says
        // so.
        return super.requiresRecreate(id) || id.getResourceType().equals(getResourceType()) || singletonTypes.contains(id.getResourceType());
    }

}
