/*
 * Finds the project views that can receive a dragged tag and builds the embedded-view component to
 * drop. Each view's dropConfig holds lists of UDT types and data types, and each entry names a
 * view parameter and whether to pass the tag path or bind to the tag. Each view's dropConfig is
 * parsed into a ViewDropTargetInfo and cached by resource id. A project listener invalidates
 * entries when views are modified or deleted, so the next lookup reparses them. findViewsForDrop
 * scans every view resource for rules matching the browsed node, and the chosen info builds a
 * ComponentConfig that embeds the view with its parameters filled in or bound.
 */
package com.garvozo.perspective.designer.workspace.design;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.gateway.project.ResourceFilter;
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

public class ViewDropTargets {

    private final LoggerEx log = PerspectiveModule.getLogger("ViewDropTargets");

    private final DesignerContext context;
    private final ComponentRegistry registry;

    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * Loads lazily on first lookup. A resource id with no resource fails the load with
     * MissingViewException, and the cache's get then throws, which find turns into an empty
     * result.
     */
    private final LoadingCache<ProjectResourceId, ViewDropTargetInfo> cache = CacheBuilder.newBuilder()
        .build(new CacheLoader<ProjectResourceId, ViewDropTargetInfo>() {
            @Override
            public ViewDropTargetInfo load(@Nonnull ProjectResourceId key) throws Exception {
                Project project = context.getProject();

                return project.getResource(key).map(r -> {
                    String viewPath = r.getFolderPath();
                    ViewConfig viewConfig = ViewConfig.fromProjectResource(r, gson);
                    return new ViewDropTargetInfo(viewPath, viewConfig);
                }).orElseThrow(MissingViewException::new);
            }
        });

    /**
     * Keys read from the view's props: props.dropConfig.udts and props.dropConfig.dataTypes.
     */
    private static final String DROP_CONFIG = "dropConfig";
    private static final String UDT_TYPES = "udts";
    private static final String BASIC_TYPES = "dataTypes";

    public ViewDropTargets(DesignerContext context) {
        this.context = context;
        this.registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();

        context.getProject().addProjectResourceListener(new ProjectResourceListener() {
            // Limits notifications to view resources, so only view changes reach the invalidation
            // below.
            ResourceFilter filter = ResourceFilter.newBuilder().addResourceType(ViewConfig.RESOURCE_TYPE).build();

            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                // Dropping the entry forces the view's props to be reparsed on the next find.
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
        });
    }

    /**
     * Loads or reuses the drop info of every view in the project and skips views that fail to
     * load. It keeps those with a matching UDT or data-type rule and sorts them by view path.
     */
    public Collection<ViewDropTargetInfo> findViewsForDrop(NodeBrowseInfo node) {
        return context.getProject()
            .getResourcesOfType(ViewConfig.RESOURCE_TYPE)
            .stream()
            .map(ProjectResource::getResourceId)
            .map(this::find)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(info -> info.isMatch(node))
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Any failure, including a missing resource or a view that cannot be parsed, becomes empty, so
     * one bad view does not abort the scan.
     */
    private Optional<ViewDropTargetInfo> find(ProjectResourceId id) {
        try {
            return Optional.of(cache.get(id));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public class ViewDropTargetInfo implements Comparable<ViewDropTargetInfo> {
        private final String viewPath;
        private final Dimension defaultSize;
        private final JsonObject defaultParams;

        private final List<UdtDropMatch> udtMatches = new LinkedList<>();
        private final List<BasicTypeDropMatch> basicMatches = new LinkedList<>();

        /**
         * A view with no props, no dropConfig, or neither array ends up with no rules and never
         * matches.
         */
        ViewDropTargetInfo(String viewPath, ViewConfig view) {
            this.viewPath = viewPath;

            JsonObject props = MoreObjects.firstNonNull(view.props, new JsonObject());

            Optional<JsonObject> dropTarget = JsonUtilities.readObject(props, DROP_CONFIG);

            dropTarget.flatMap(o -> JsonUtilities.readArray(o, UDT_TYPES))
                .ifPresent(udts -> udts.forEach(element -> {
                    // Each array element is parsed on its own; a malformed entry is logged and
                    // skipped while the rest are kept.
                    try {
                        UdtDropMatch match = gson.fromJson(element, UdtDropMatch.class);
                        // The bidirectional flag is not taken from the rule's JSON. It is derived
                        // from the view itself and is true when the target parameter is declared
                        // as an output.
                        match.bidirectional = isOutputParameter(view, match.param);
                        udtMatches.add(match);
                    }
                    catch (Exception e) {
                        log.warn("Mal-formed view dropTarget: " + element.toString());
                    }
                })
            );

            dropTarget.flatMap(o -> JsonUtilities.readArray(o, BASIC_TYPES))
                .ifPresent(basics -> basics.forEach(element -> {
                    try {
                        BasicTypeDropMatch match = gson.fromJson(element, BasicTypeDropMatch.class);
                        match.bidirectional = isOutputParameter(view, match.param);
                        basicMatches.add(match);
                    }
                    catch (Exception e) {
                        log.warn("Mal-formed view dropTarget: " + element.toString());
                    }
                }));

            // Stays null when the view declares no defaultSize.
            if (props.has("defaultSize")) {
                defaultSize = gson.fromJson(props.get("defaultSize"), Dimension.class);
            }
            else {
                defaultSize = null;
            }

            // Starting parameter set for drops; createComponentConfig copies it on every drop, so
            // this object is not altered.
            defaultParams = MoreObjects.firstNonNull(view.params, new JsonObject());
        }

        /**
         * Looks up the property config for params.<name>. A missing propConfig, entry or direction
         * yields false. For example, a param 'tag' declared with an output direction yields true,
         * so a bind rule on it produces a two-way tag binding.
         */
        private boolean isOutputParameter(ViewConfig view, String dropTargetParam) {
            return Optional.ofNullable(view.propConfig)
                    .flatMap(propConfigCollection -> propConfigCollection.findConfig(new PropertyKey(PropertyType.params, dropTargetParam)))
                    .flatMap(paramConfig -> Optional.ofNullable(paramConfig.paramDirection))
                    .map(ParamType::isOut)
                    .orElse(false);
        }

        public String getViewPath() {
            return viewPath;
        }

        public Dimension getDefaultSize() {
            return defaultSize;
        }

        public ComponentConfig createComponentConfig(NodeBrowseInfo node) {
            Optional<ComponentDescriptor> embeddedViewFound =
                registry.find("ia.display.view");
            // The embedded-view component type must be registered. With assertions off, a missing
            // descriptor surfaces as the exception from get below.
            assert (embeddedViewFound.isPresent());

            ComponentDescriptor embeddedView = embeddedViewFound.get();

            ComponentConfig config = new ComponentConfig();

            // A deep copy, so per-drop values do not leak into defaultParams, which later drops
            // share.
            JsonObject params = defaultParams.deepCopy();

            // At most one of the two lookups can succeed, because basic rules match only atomic
            // tags and UDT rules only UDT instances, so propConfig is set at most once. A path
            // rule writes the tag's full path string into the parameter. A bind rule leaves the
            // parameter at its default and binds props.params.<param> to the tag's value instead.
            findBasicMatch(node).ifPresent(match -> {
                if (match.action == BindAction.path) {
                    params.addProperty(match.param, node.getFullPath().toStringFull());
                }
                else {
                    BindingConfig binding = TagBindingConstants.makeTagBinding(node.getFullPath(), "value", match.bidirectional);
                    config.propConfig = new PropertyConfigCollection();
                    config.propConfig.addBinding("props.params." + match.param, binding);
                }
            });

            findUdtMatch(node).ifPresent(match -> {
                if (match.action == BindAction.path) {
                    params.addProperty(match.param, node.getFullPath().toStringFull());
                }
                else {
                    BindingConfig binding = TagBindingConstants.makeTagBinding(node.getFullPath(), "value", match.bidirectional);
                    config.propConfig = new PropertyConfigCollection();
                    config.propConfig.addBinding("props.params." + match.param, binding);
                }
            });

            // Starts from the embedded-view component's initial props, then points it at this view
            // and attaches the assembled params.
            JsonObject props = embeddedView.getInitialProps("");

            assert props != null;
            props.addProperty("path", viewPath);
            props.add("params", params);

            config.type = "ia.display.view";
            config.props = props;
            config.meta = PerspectiveModule.defaultMetaProps();

            return config;
        }

        private Optional<UdtDropMatch> findUdtMatch(NodeBrowseInfo node) {
            // The first rule in declaration order wins when several rules name the same UDT type;
            // findBasicMatch picks the same way.
            return udtMatches.stream().filter(m -> m.matches(node)).findFirst();
        }

        private Optional<BasicTypeDropMatch> findBasicMatch(NodeBrowseInfo node) {
            return basicMatches.stream().filter(m -> m.matches(node)).findFirst();
        }

        public boolean isMatch(NodeBrowseInfo node) {
            // Used as the filter in findViewsForDrop; a view qualifies through either kind of
            // rule.
            return findUdtMatch(node).isPresent() || findBasicMatch(node).isPresent();
        }

        @Override
        public int compareTo(ViewDropTargetInfo o) {
            // Orders results by the String order of view paths; two infos with the same path
            // compare equal.
            return viewPath.compareTo(o.viewPath);
        }
    }

    /**
     * Filled by Gson from one entry of dropConfig.udts; matches UDT instances whose subtype id
     * equals type.
     */
    private static class UdtDropMatch {
        String type;
        String param;
        BindAction action;
        boolean bidirectional;

        boolean matches(NodeBrowseInfo node) {
            return node.getObjectType() == TagObjectType.UdtInstance &&
                Objects.equals(type, node.getSubTypeId());
        }
    }

    /**
     * Filled by Gson from one entry of dropConfig.dataTypes; matches atomic tags of the given data
     * type.
     */
    private static class BasicTypeDropMatch {
        DataType type;
        String param;
        BindAction action;
        boolean bidirectional;

        boolean matches(NodeBrowseInfo node) {
            return node.getObjectType() == TagObjectType.AtomicTag &&
                Objects.equals(type, node.getDataType());
        }
    }

    /**
     * How a matching rule hands the tag to the view: path writes the tag path as the parameter
     * value, and any action other than path creates a tag binding on the parameter.
     */
    public enum BindAction {
        bind,
        path
    }

    /**
     * Signals a resource id with no resource, so the cache load fails instead of storing a value.
     */
    private static class MissingViewException extends Exception {}

}
