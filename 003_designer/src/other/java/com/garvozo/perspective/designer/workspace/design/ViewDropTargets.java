/*
 * Finds the views whose drop configuration matches a tag browse node, and builds an embedded-view
 * component config for a drop onto the workspace. Each view resource is parsed lazily into a
 * ViewDropTargetInfo through a cache keyed by resource id. A project resource listener evicts
 * entries when views are modified or deleted. findViewsForDrop walks every view resource, skips
 * any that fail to load, keeps those with a UDT or data-type rule matching the node, and sorts
 * them by view path. createComponentConfig then fills the chosen view's params, either with the
 * tag path or with a tag binding, from the first matching rule.
 */
package com.garvozo.perspective.designer.workspace.design;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.constants.TagBindingConstants;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;

import java.awt.Dimension;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Helper class that can take tag browse data and determine which {@link ViewConfig views} can be dropped onto the perspective designer workspace.
 */
public class ViewDropTargets {

    private final LoggerEx log = PerspectiveModule.getLogger("ViewDropTargets");

    private final DesignerContext context;
    private final ComponentRegistry registry;
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * Has no size limit or expiry, so entries live until the listener invalidates them. A Guava
     * LoadingCache does not store failed loads, so a missing or unparsable view is retried on each
     * later lookup.
     */
    private final LoadingCache<ResourceId, ViewDropTargetInfo> cache = CacheBuilder.newBuilder()
        .build(
            new CacheLoader<ResourceId, ViewDropTargetInfo>() {

                @Override
                public ViewDropTargetInfo load(ResourceId key) throws Exception {
                    ResourceCollection project = context.getProject();
                    return project.getResource(key)
                        .map(r -> {
                            String viewPath = r.getFolderPath();
                            // A parse failure here propagates out of load just like
                            // MissingViewException, and find turns both into an empty result.
                            ViewConfig viewConfig = ViewConfig.fromProjectResource(r, gson);
                            return new ViewDropTargetInfo(viewPath, viewConfig);
                        })
                        .orElseThrow(MissingViewException::new);
                }
            }
        );

    private static final String DROP_CONFIG = "dropConfig";
    private static final String UDT_TYPES = "udts";
    private static final String BASIC_TYPES = "dataTypes";

    public ViewDropTargets(DesignerContext context) {
        this.context = context;
        registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();
        // The filter limits callbacks to view resources. Creations need no handling because a new
        // id has no cached entry, and failed loads are never cached.
        context.getProject().addResourceListener(
            new ResourceListener() {

                ResourceFilter filter = ResourceFilter.newBuilder()
                    .addResourceType(ViewConfig.RESOURCE_TYPE)
                    .build();

                @Override
                public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                }

                @Override
                public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                    resources.stream()
                        .map(ChangeOperation.ModifyResourceOperation::getResourceId)
                        .forEach(cache::invalidate);
                }

                @Override
                public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                    signatures.stream()
                        .map(ChangeOperation.DeleteResourceOperation::getResourceId)
                        .forEach(cache::invalidate);
                }

                @Nonnull
                @Override
                public ResourceFilter getResourceFilter() {
                    return filter;
                }
            }
        );
    }

    /**
     * Find all of the views that provide drop configs for a node
     */
    public Collection<ViewDropTargetInfo> findViewsForDrop(NodeBrowseInfo node) {

        // This loads or reuses a cached ViewDropTargetInfo for every view resource, which can be
        // costly on the first call. sorted() uses compareTo, so the result is ordered by view
        // path.
        return context.getProject()
            .getResourcesOfType(ViewConfig.RESOURCE_TYPE).stream()
            .map(Resource::getResourceId)
            .map(this::find)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(info -> info.isMatch(node))
            .sorted()
            .collect(Collectors.toList());
    }



    /**
     * Catches every exception from the cache, including MissingViewException and errors from
     * parsing the view, so one bad view never stops the whole search.
     */
    private Optional<ViewDropTargetInfo> find(ResourceId id) {
        try {
            return Optional.of(cache.get(id));
        } catch (Exception e) {
            return Optional.empty();
        }
    }




    /**
     * Inner, not static, because it uses the enclosing instance's gson, log and registry.
     */
    public class ViewDropTargetInfo implements Comparable<ViewDropTargetInfo> {

        private final String viewPath;
        private final Dimension defaultSize;
        private final JsonObject defaultParams;

        /**
         * Rules are kept in the order they appear in the view's drop config, and lookups return
         * the first rule that matches.
         */
        private final List<UdtDropMatch> udtMatches = new LinkedList<>();
        private final List<BasicTypeDropMatch> basicMatches = new LinkedList<>();


        ViewDropTargetInfo(String viewPath, ViewConfig view) {
            this.viewPath = viewPath;

            // A view with no props is treated as having an empty props object, so it simply yields
            // no rules.
            JsonObject props = MoreObjects.firstNonNull(view.props, new JsonObject());

            // Reads props.dropConfig, whose "udts" and "dataTypes" arrays hold rule objects with
            // the fields type, param, action and coalesce.
            Optional<JsonObject> dropTarget = JsonUtilities.readObject(props, DROP_CONFIG);

            dropTarget.flatMap(o -> JsonUtilities.readArray(o, "udts"))
                .ifPresent(udts -> udts.forEach(element -> {
                    try {
                        // Each element is parsed on its own. A malformed element is logged and
                        // skipped, and the remaining rules are still kept.
                        UdtDropMatch match = gson.fromJson(element, UdtDropMatch.class);
                        // Any bidirectional value in the JSON is overwritten: the flag is true
                        // only when the target param is declared as an output parameter of the
                        // view.
                        match.bidirectional = isOutputParameter(view, match.param);
                        udtMatches.add(match);
                    } catch (Exception e) {
                        log.warn("Mal-formed view dropTarget: " + element);
                    }
                }));

            dropTarget.flatMap(o -> JsonUtilities.readArray(o, BASIC_TYPES))
                .ifPresent(basics -> basics.forEach(element -> {
                    try {
                        BasicTypeDropMatch match = gson.fromJson(element, BasicTypeDropMatch.class);
                        match.bidirectional = isOutputParameter(view, match.param);
                        basicMatches.add(match);
                    } catch (Exception e) {
                        log.warn("Mal-formed view dropTarget: " + element);
                    }
                }));

            if (props.has("defaultSize")) {
                defaultSize = gson.fromJson(props.get("defaultSize"), Dimension.class);
            } else {
                defaultSize = null;
            }

            // Held as a template; createComponentConfig deep-copies it per drop so the cached
            // object is never changed.
            defaultParams = MoreObjects.firstNonNull(view.params, new JsonObject());
        }

        /**
         * Looks up the property config for params.<name> and returns true only if it has a
         * direction whose isOut() is true. A missing propConfig, config or direction gives false.
         */
        private boolean isOutputParameter(ViewConfig view, String dropTargetParam) {
            return Optional.ofNullable(view.propConfig)
                .flatMap(propConfigCollection -> propConfigCollection.findConfig(new PropertyKey(PropertyType.params, dropTargetParam)))
                .flatMap(paramConfig -> Optional.ofNullable(paramConfig.paramDirection))
                .map(ParamType::isOut)
                .orElse(false);
        }

        /**
         * @return The path to the view
         */
        public String getViewPath() {
            return viewPath;
        }

        /**
         * @return The default size for this view's embedding view. If null, no default size was specified.
         */
        public Dimension getDefaultSize() {
            return defaultSize;
        }

        /**
         * Creates a {@link ComponentConfig ComponentConfig} for an embedded view based on the input tag node and a
         * {@link BindingConfig binding} to that node.
         *
         * @param node The node the binding will reference
         * @return A ComponentConfig where props.path is set
         */
        public ComponentConfig createComponentConfig(NodeBrowseInfo node) {

            // The assert is checked only when assertions are enabled. Otherwise get() throws
            // NoSuchElementException if the embedded-view type is not registered.
            Optional<ComponentDescriptor> embeddedViewFound = registry.find("ia.display.view");

            assert embeddedViewFound.isPresent();

            ComponentDescriptor embeddedView = embeddedViewFound.get();

            ComponentConfig config = new ComponentConfig();


            JsonObject params = defaultParams.deepCopy();

            // A basic rule needs an AtomicTag node and a UDT rule needs a UdtInstance node, so at
            // most one of these two blocks applies to a given node.
            findBasicMatch(node).ifPresent(match -> {
                // With the path action the param receives the tag's full path string. Any other
                // action, including a missing one, binds props.params.<param> to the tag's "value"
                // using the rule's bidirectional and coalesce flags.
                if (match.action == BindAction.path) {
                    params.addProperty(match.param, node.getFullPath().toStringFull());
                } else {
                    BindingConfig binding = TagBindingConstants.makeTagBinding(
                        node.getFullPath(),
                        "value",
                        match.bidirectional,
                        match.coalesce
                    );

                    config.propConfig = new PropertyConfigCollection();
                    config.propConfig.addBinding("props.params." + match.param, binding);
                }
            });

            findUdtMatch(node).ifPresent(match -> {
                if (match.action == BindAction.path) {
                    params.addProperty(match.param, node.getFullPath().toStringFull());
                } else {
                    BindingConfig binding = TagBindingConstants.makeTagBinding(
                        node.getFullPath(),
                        "value",
                        match.bidirectional,
                        match.coalesce
                    );

                    config.propConfig = new PropertyConfigCollection();
                    config.propConfig.addBinding("props.params." + match.param, binding);
                }
            });

            // find the initial props with an empty path
            JsonObject props = embeddedView.getInitialProps("");

            assert props != null;

            // These override whatever path and params the initial props held.
            props.addProperty("path", viewPath);
            props.add("params", params);


            config.type = "ia.display.view";
            config.props = props;
            config.meta = PerspectiveModule.defaultMetaProps();

            return config;
        }

        private Optional<UdtDropMatch> findUdtMatch(NodeBrowseInfo node) {
            return udtMatches.stream().filter(m -> m.matches(node)).findFirst();
        }

        private Optional<BasicTypeDropMatch> findBasicMatch(NodeBrowseInfo node) {
            return basicMatches.stream().filter(m -> m.matches(node)).findFirst();
        }

        /**
         * Used by findViewsForDrop to decide whether a view is offered for the node.
         */
        public boolean isMatch(NodeBrowseInfo node) {
            return findUdtMatch(node).isPresent() || findBasicMatch(node).isPresent();
        }


        /**
         * Orders views by path only.
         */
        @Override
        public int compareTo(ViewDropTargetInfo o) {
            return viewPath.compareTo(o.viewPath);
        }
    }


    /**
     * Filled by Gson from a "udts" element, apart from bidirectional. Objects.equals means a null
     * type matches only a node whose subtype id is also null.
     */
    private static class UdtDropMatch {
        String type;
        String param;
        BindAction action;

        boolean bidirectional;

        boolean coalesce;

        boolean matches(NodeBrowseInfo node) {
            return node.getObjectType() == TagObjectType.UdtInstance && Objects.equals(type, node.getSubTypeId());
        }
    }


    /**
     * Filled by Gson from a "dataTypes" element. It matches an atomic tag whose DataType equals
     * type.
     */
    private static class BasicTypeDropMatch {
        DataType type;
        String param;
        BindAction action;

        boolean bidirectional;

        boolean coalesce;

        boolean matches(NodeBrowseInfo node) {
            return node.getObjectType() == TagObjectType.AtomicTag && Objects.equals(type, node.getDataType());
        }
    }

    /**
     * path puts the tag path into the view param; bind creates a tag binding on that param.
     */
    public enum BindAction {
        bind,
        path
    }

    /**
     * Thrown by the cache loader when the resource id is no longer in the project; find turns it
     * into an empty result.
     */
    private static class MissingViewException extends Exception {}
}
