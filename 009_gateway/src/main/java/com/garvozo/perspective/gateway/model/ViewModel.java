/*
 * Builds and runs the gateway-side state of one view instance from its ViewConfig. The constructor
 * creates three property trees (custom, props and params), the binding, change-script and action
 * collections, and then the root component tree and a reference dependency graph. onStartup starts
 * actions, change scripts, components and then bindings; onShutdown stops them. Browser messages
 * arrive through onPropSync and onEventFired and are routed by colon-separated index addresses to
 * a component or to a view-level tree, while every tree change is wrapped with the view id and
 * passed to the page. Several entry points require the caller to run on the session's execution
 * queue.
 */
package com.garvozo.perspective.gateway.model;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterators;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.LoggingContext;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.event.QueueDrivenEventManager;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.ClientPermissionModel;
import com.garvozo.perspective.gateway.property.ContextualPropertyChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.MDC;

/**
 * A View model is the instantiation of a {@link View} configuration ({@link ViewConfig}).
 *
 * <p>
 * Views are the building blocks of {@link Page pages}. Each view represents an instance of a given View resource,
 * identified by a {@link ViewConfig}.
 *
 * <p>
 * Views have a specific set of {@link #properties properties}: custom, props and params.
 */
public class ViewModel extends AbstractLifecycle implements View {

    /**
     * Module logger shared by every view instance; getLogger hands out this same instance.
     */
    protected static LoggerEx log = LogUtil.getModuleLogger("perspective", "ViewModel");

    public static final ThreadLocal<ViewModel> VIEW = new ThreadLocal<>();

    /**
     * Used only by gatherComponentModelInfo to turn ComponentModelInfo objects into JSON trees.
     */
    private static final Gson GSON = new Gson();

	/** identifies this View within a Session. */
    protected final ViewInstanceId id;

    /** the resource configuration of the View currently in this model. */
    protected final ViewConfig config;

    /** the Page that this ViewModel belongs to. */
    protected final PageModel page;

    /** the names of the top-level params that are not output params, i.e. those that may flow in */
    protected final Set<String> inputParams;

    /**
     * EnumMap filled by initProperties with exactly the custom, props and params trees;
     * getPropertyTreeOf returns null for any other key or a null type.
     */
    protected final Map<PropertyType, PropertyTree> properties;

    /**
     * View-level bindings built from config.propConfig; getBindingCount adds the component-level
     * bindings to its size.
     */
    protected final BindingCollection bindings;

    protected final PropertyChangeScriptCollection changeScripts;

    protected final ActionCollection actions;

    /**
     * Assigned once in initRoot; most routing, lookup and export methods start from here.
     */
    protected ComponentModel rootContainer;

    /**
     * Built in resolveReferences and set to null in onStartup once bindings have started, so it is
     * only populated between construction and startup.
     */
    protected ReferenceDependencyGraph dependencyGraph;

    /**
     * Memoized, so the bus is created on the first getViewEventBus call and the same instance is
     * reused afterwards.
     */
    @Deprecated
	private final Supplier<EventBus> lazyEventBus = Suppliers.memoize(this::createEventBus);

    /**
     * Memoized like the bus; the manager delivers events through the session's execution queue.
     */
    private final Supplier<EventManager> lazyEventManager = Suppliers.memoize(this::createEventManager);

    /**
     * A non-null value means the view is waiting to be abandoned; restart and onStartup clear it
     * through setAbandonedViewTimeout(null).
     */
    private ScheduledFuture<?> abandonedViewTimeout = null;
    /**
     * Stays -1 until setBirthDate is called.
     */
    private long birthDate = -1;


    /**
     * The constructor parameter inputParams is a JsonObject that shadows the Set field of the same
     * name; the body passes the object to initProperties, while initProperties reads the field.
     */
    public ViewModel(@Nonnull PageModel page, ViewInstanceId id, ViewConfig config, JsonObject inputParams) {
        this.page = page;
        this.config = config;
        this.id = id;

        try {
            // Tags log lines written during construction with the view id; the finally block
            // removes the tag even if construction throws.
            mdcSetup();
            // Keeps the name of every declared param whose type is not output, so only those names
            // can be seeded at construction or changed by restart.
            this.inputParams = config.getParamDefinitions()
                    .filter(p -> p.getRight() != ParamType.output)
                    .map(Pair::getLeft)
                    .collect(Collectors.toSet());

            // Must come after the inputParams field is set, because initProperties filters the
            // incoming object against that field.
            properties = initProperties(inputParams);

            // Designer sessions get a flag passed to both the binding and change-script
            // collections.
            boolean isDesigner = getSession().scope() == SessionScope.Designer;
            this.bindings = BindingCollection.create(config.propConfig, ElementBindingHarness.newFactory(this), log, isDesigner);
            this.changeScripts = PropertyChangeScriptCollection.create(this, config.propConfig, isDesigner);

            this.actions = newActionHandler(config.events);

            // Runs last so the component tree and the dependency graph receive a view whose trees,
            // bindings, change scripts and actions are already assigned.
            initRoot(config.root);
        }
        finally {
            mdcTeardown();
        }
    }


    //----- Accessors/Mutators -----

    BindingCollection getBindings() {
        return bindings;
    }

    public long getBirthDate() {
        return this.birthDate;
    }

    public ViewConfig getConfig() {
        return config;
    }

    @Nonnull
    @Override
    public Session getSession() {
        return page.getSession();
    }

    @Nonnull
    @Override
    public PropertyReference createPropertyReference(String referencePath, Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
        return new PropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

    @Override
    public String getName() {
        return "view";
    }

    @Override
    public String getQualifiedPath() {
        return id.toString();
    }


    //----- Event Handlers -----
    private EventBus createEventBus() {
        // Errors thrown by subscribers are logged rather than passed back to the poster.
        return new EventBus((throwable, ctx) -> log.error("Uncaught error in view event bus.", throwable));
    }

    private EventManager createEventManager() {
        // The error handler logs the failing event's simple class name along with the throwable.
        return new QueueDrivenEventManager(page.session.queue(), (throwable, event) -> {
           log.errorf("Uncaught error delivering view event '%s'.", event.getClass().getSimpleName(), throwable);
        });
    }

    /**
     * EventBus instance used to communicate lifecycle events related to the View to external
     * components.
     *
     * @deprecated use {@link #getViewEventManager()} instead
     */
    @Override
    @Deprecated
    public EventBus getViewEventBus() {
        // Throws unless called on the session queue; the memoized supplier builds the bus on the
        // first passing call.
        page.session.queue().requireInQueue();
        return lazyEventBus.get();
    }

    @Override
    public EventManager getViewEventManager() {
        page.session.queue().requireInQueue();
        return lazyEventManager.get();
    }

    /**
     * Overridable hook; the default ties an ActionCollection to this view and the config's events.
     */
    protected ActionCollection newActionHandler(EventConfig config) {
        return new ActionCollection(this, config);
    }

    //----- Lifecycle -----

    public void setAbandonedViewTimeout(ScheduledFuture<?> newTimeout) {
        // The old future is cancelled only when the timeout is being cleared; replacing it with
        // another non-null future leaves the old one scheduled. Passing false lets a task that is
        // already running finish.
        if (newTimeout == null && abandonedViewTimeout != null) {
            abandonedViewTimeout.cancel(false);
        }

        abandonedViewTimeout = newTimeout;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * True if this view is currently pending timeout.
     */
    public boolean hasAbandonedViewTimeout() {
        return abandonedViewTimeout != null;
    }

    public void restart(JsonObject params) {
        // Only names in inputParams that also appear in params are written. For example, params
        // {a:1, z:2} with inputParams {a} writes a alone. Null or empty params skip the writes,
        // but the timeout is still cleared.
        if (params != null && params.size() > 0 && properties.containsKey(PropertyType.params)) {
            PropertyTree paramTree = properties.get(PropertyType.params);
            inputParams.forEach(inputName -> {
                if (params.has(inputName)) {
                    paramTree.write(inputName, params.get(inputName), Origin.Browser, this);
                }
            });
        }

        setAbandonedViewTimeout(null);
    }

    /**
     * Re-triggers a binding evaluation.
     *
     * @param property the view property whose binding should be refreshed.
     */
    public void refreshBinding(PropertyKey property) {
        // Only view-level bindings are looked up here; a property without one raises
        // IllegalArgumentException.
        getSession().queue().requireInQueue();

        AbstractBindingHarness binding = bindings.get(property);
        if (binding != null) {
            binding.refresh();
        }
        else throw new IllegalArgumentException(String.format("No binding on property \"%s\".", property));
    }

    /**
     * Example: "0:2:1" becomes [0, 2, 1]. StringUtils.split drops empty tokens, so "0::1" becomes
     * [0, 1], and a non-numeric token throws NumberFormatException.
     */
    private static int[] parseComponentAddressPath(String addressPathString) {
        String[] addressPathStrings = StringUtils.split(addressPathString, ':');
        int[] addressPath = new int[addressPathStrings.length];
        for (int i = 0; i < addressPathStrings.length; i++) {
            addressPath[i] = Integer.parseInt(addressPathStrings[i]);
        }
        return addressPath;
    }


    protected void initRoot(ComponentConfig rootConfig) {
        // The root always has address path {0}, which is why index locations must begin with 0.
        rootContainer = new ComponentModel(this, rootConfig, new int[]{0}, null);
        resolveReferences();
    }

	/**
     * Builds the reference dependency graph for this view and resolves its references.
     */
    protected void resolveReferences() {
        // A new graph is built on every call and replaces any previous one.
        dependencyGraph = new ReferenceDependencyGraph(this);
        dependencyGraph.resolveReferences();
    }

    /**
     * Props start from the module's default view props with config.props merged on top. Params
     * start from config.params and are then overlaid with the allowed inputs.
     */
    private Map<PropertyType, PropertyTree> initProperties(JsonObject input) {
        ExecutionQueue queue = page.session.queue();
        Map<PropertyType, PropertyTree> properties = new EnumMap<>(PropertyType.class);

        PropertyTree custom = new PropertyTree(
                config.custom != null ? config.custom : new JsonObject(),
                queue,
                createPermissionModel(PropertyType.custom, config.propConfig)
        );
        properties.put(PropertyType.custom, custom);

        PropertyTree props = new PropertyTree(
                PerspectiveModule.defaultViewProps(),
                queue,
                createPermissionModel(PropertyType.props, config.propConfig)
        );
        // merge view props on top
        if (config.props != null) {
            props.merge(config.props);
        }
        properties.put(PropertyType.props, props);

        PropertyTree params = new PropertyTree(
                config.params != null ? config.params : new JsonObject(),
                queue,
                createPermissionModel(PropertyType.params, config.propConfig)
        );
        // With null input the params tree keeps its configured values.
        if (input != null) {
            // Filters the input to declared non-output params; undeclared keys and output params
            // are ignored.
            JsonObject definedInputs = new JsonObject();
            for (String inputName : inputParams) {
                if (input.has(inputName) ) {
                    definedInputs.add(inputName, input.get(inputName));
                }
            }

            // The policy comes from the view's own props key inputBehavior when it is a JSON
            // primitive. Any other value, or no value, falls back to "replace".
            String objectParamsPolicy = Optional.ofNullable(config.props)
                    .map(propsObject -> propsObject.get("inputBehavior"))
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .orElse("replace");

            // "merge" hands the whole object to PropertyTree.merge. Any other policy writes each
            // top-level input separately with Project origin, so each of those values replaces the
            // configured one.
            if ("merge".equals(objectParamsPolicy)) {
                params.merge(definedInputs);
            } else {
                for (String paramName : definedInputs.keySet()) {
                    params.write(paramName, definedInputs.get(paramName), Origin.Project, this);
                }
            }
        }
        properties.put(PropertyType.params, params);

        // The subscriptions are added only after the initial merges and writes above have been
        // applied.
        properties.forEach(this::subscribeToProps);

        return properties;
    }

    /**
     * Overridable hook that picks the permission model for each of the three trees; the default is
     * ClientPermissionModel.
     */
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new ClientPermissionModel(scope, config);
    }

    private void subscribeToProps(PropertyType propType, PropertyTree tree) {
        // View-level changes are wrapped with this view's id, an empty component path and the
        // tree's type before going to the page.
        tree.subscribeAll(propertyChangeEvent -> {
            ContextualPropertyChangeEvent event = new ContextualPropertyChangeEvent(
                    getId(), "", propType,
                    propertyChangeEvent
            );

            // note this is a Page callback, not a View callback.
            page.onComponentPropertyChange(event);
        });
    }


    //----- View Contents -----

    void onPropSync(JsonObject json) {
        // Each key is "<address>.<type>" and each value must be a JSON object, otherwise
        // getAsJsonObject throws.
        page.session.queue().requireInQueue();

        try {
            MDC.put("view", id.toString());

            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                String path = entry.getKey();
                JsonObject value = entry.getValue().getAsJsonObject();

                if (log.isTraceEnabled()) {
                    log.tracef("ViewModel.onPropSync() path='%s', value='%s'", path, value.toString());
                }

                // Example: "0:3.props" gives lastDot 3, type props and address "0:3", which is
                // dispatched to component [0, 3]. ".custom" gives lastDot 0 and an empty address.
                // A key without a dot either fails in valueOf or fails in substring(0, -1).
                int lastDot = path.lastIndexOf('.');
                PropertyType propertyType = PropertyType.valueOf(path.substring(lastDot + 1));

                String componentId = path.substring(0, lastDot);
                if (componentId.length() > 0) {
                    int[] addressPath = parseComponentAddressPath(componentId);
                    rootContainer.dispatch(addressPath, 0, component ->
                            component.onPropertySync(propertyType, value));
                }
                // if member is empty, this is a view-level property. for this case, path is something like '.props'
                else {
                    // View-level values are written with Browser origin into the matching tree.
                    properties.get(propertyType).writeAll(value, Origin.Browser, this);
                }
            }
        }
        finally {
            MDC.remove("view");
        }
    }

    /**
     * Forwards a component property change to the page.
     */
    void onComponentPropertyChange(ContextualPropertyChangeEvent event) {
        // Components report their changes through here, and the page gets the same callback that
        // view-level trees use.
        page.onComponentPropertyChange(event);
    }

    public void onEventFired(EventFiredMsg message) {
        try {
            mdcSetup();
            // The message's component address uses the same colon format as onPropSync, and
            // dispatch starts at depth 0 of the root.
            int[] addressPath = parseComponentAddressPath(message.getComponent());
            rootContainer.dispatch(addressPath, 0, component -> component.onEventFired(message));
        }
        finally {
            mdcTeardown();
        }
    }


    //----- Implement PerspectiveElement boilerplate -----

    @Override
    public ViewInstanceId getId() {
        return id;
    }

    @Nonnull
    @Override
    public ViewModel getView() {
        return this;
    }

    @Nonnull
    @Override
    public Page getPage() {
        return page;
    }

    @Override
    @Nullable
    public LoggingContext getMdcParent() {
        return page;
    }

    @Override
    public void mdcSetup() {
        MDC.put("view", id.toString());
    }

    @Override
    public void mdcTeardown() {
        MDC.remove("view");
    }

    protected void onStartup() {
        try {
            mdcSetup();
            log.debug("Startup");

            // Starting up cancels any pending abandonment timeout.
            setAbandonedViewTimeout(null);

            // Actions, change scripts and components start before the dependency graph starts
            // bindings, so binding startup runs against an already started tree.
            actions.startup();
            changeScripts.startup();

            rootContainer.startup();

            dependencyGraph.startupBindings();
            // Released after use; a later startup would need resolveReferences to rebuild it.
            dependencyGraph = null;
        }
        finally {
            mdcTeardown();
        }
    }

    @Override
    public ComponentModel getRootContainer() {
        return rootContainer;
    }

    protected void onShutdown() {
        try {
            mdcSetup();
            log.debug("Shutdown");

            // Shutdown stops bindings first, then change scripts, components and actions.
            bindings.shutdown();
            changeScripts.shutdown();
            rootContainer.shutdown();
            actions.shutdown();
        }
        finally {
            mdcTeardown();
        }
    }

    @Override
    public Optional<PropertyConfig> getPropertyConfig(PropertyKey property) {
        // Empty when the view has no propConfig or it holds no entry for the key.
        return Optional.ofNullable(config.propConfig)
            .flatMap(propConfig -> propConfig.findConfig(property));
    }

    /**
     * Same as {@link #findChildByPath(String)} but takes an index path instead
     */
    @Override
    public Optional<PerspectiveElement> findChildByIndexLocation(String indexLocation) {
        // Example: "0:2:1" selects the root's child 2 and then that child's child 1. A first index
        // other than 0, or any missing child, gives an empty result. Non-numeric tokens throw
        // NumberFormatException.
        if ("".equals(indexLocation)) {
            return Optional.of(this); // this element is named by emptystring, same as root
        }

        // Dots are rejected because an index location is colon-separated only.
        if (indexLocation.contains(".")) {
            throw new IllegalArgumentException("Bad index path");
        }

        if ("0".equals(indexLocation)) { // don't need to split
            return Optional.of(rootContainer);
        }

        Iterator<Integer> indexes = Arrays.stream(StringUtils.split(indexLocation, ":"))
                .map(Integer::parseInt)
                .collect(Collectors.toList())
                .iterator();

        // Consumes the leading index, which must be 0 (the root address), before walking the
        // children.
        if (indexes.hasNext() && indexes.next() == 0) {
            Component component = rootContainer;
            while (indexes.hasNext()) {
                int nextIndex = indexes.next();
                Optional<Component> found = component.getChild(nextIndex);
                if (found.isEmpty()) {
                    log.debugf("Child not found! Component at '%s' does not have a child with address of '%d'.",
                                component.getComponentAddressPath(), nextIndex);

                    return Optional.empty();
                }

                component = found.get();
            }

            return Optional.of(component);
        }

        return Optional.empty();
    }

    /**
     * Attempts to find the provided absolute path, starting from the root of this view
     *
     * @param path UNIX-style absolute path
     *
     * @return An {@link Optional} box around the element pointed to, or empty
     */
    @Override
    public Optional<PerspectiveElement> findChildByPath(String path) {
        // Leading and repeated slashes vanish in the split, so "//x" and "/x" behave alike, and an
        // empty path yields no names and so an empty result.
        if ("/".equals(path)) {
            return Optional.of(this); // this element is named by emptystring, same as root
        }

        Iterator<String> names = Iterators.forArray(StringUtils.split(path, '/'));
        // The first segment must equal the root container's name; the rest of the iterator is
        // resolved by the root itself.
        if (names.hasNext() && names.next().equals(rootContainer.getName())) {
            return rootContainer.findChildByName(names);
        }

        return Optional.empty();
    }


    @Nullable
    @Override
    public PropertyTree getPropertyTreeOf(@Nullable PropertyType type) {
        return type == null ? null : properties.get(type);
    }

    @Override
    public LoggerEx getLogger() {
        return log;
    }


    //---- json marshalling ----

    public JsonElement getViewState() {
        // Produces instanceId, root and one key per property tree type name (custom, props and
        // params).
        JsonObject object = new JsonObject();
        object.addProperty("instanceId", id.toString());
        object.add("root", rootContainer.getComponentState());
        properties.forEach((type, tree) -> object.add(type.name(), tree.toJson()));
        return object;
    }

    public JsonObject getViewInfo() {
      JsonArray componentModels = new JsonArray();

      JsonObject object = new JsonObject();
      object.addProperty("instanceId", id.toString());

      // Starts from the root's children, so the root component itself never appears in
      // componentModels. A root with no children gives an empty array.
      var children = rootContainer.children().stream()
        .map(child -> new ComponentModelSearchContainer(child))
        .collect(Collectors.toList());

      if (!children.isEmpty()) {
        componentModels.addAll(traverseComponentModelsForInfo(children, new JsonArray()));
      }

      object.add("componentModels", componentModels);

      return object;
    }

    private JsonArray traverseComponentModelsForInfo(List<ComponentModelSearchContainer> componentContainers, JsonArray componentModels) {
      // Each call records the first unchecked container, marks it and puts its children ahead of
      // the list, which yields a depth-first pre-order. Example: root children [A, B] with A
      // holding [A1] gives A, then A1 (list [A1, A✓, B]), then B. There is one recursive call per
      // component.
      var firstUncheckedContainer = componentContainers.stream()
        .filter(container -> !container.hasBeenChecked())
        .findFirst()
        .orElse(null);

      if (firstUncheckedContainer != null) {
        var component = firstUncheckedContainer.getComponent();
        // ComponentModelSearchContainer does not override equals, so indexOf finds this exact
        // container by identity.
        var unckeckedIndex = componentContainers.indexOf(firstUncheckedContainer);
        componentModels.add(gatherComponentModelInfo(component));
        componentContainers.get(unckeckedIndex).setChecked(true);

        List<ComponentModelSearchContainer> additionalComponentContainers;
        if (!component.children().isEmpty()) {
          additionalComponentContainers = Stream.concat(
            component.children().stream()
              .map(child -> new ComponentModelSearchContainer(child)),
            componentContainers.stream()
          ).collect(Collectors.toList());
        } else {
          additionalComponentContainers = componentContainers.stream().collect(Collectors.toList());
        }

        return traverseComponentModelsForInfo(
          additionalComponentContainers,
          componentModels
        );
      } else {
        return componentModels;
      }
    }

    private JsonElement gatherComponentModelInfo(ComponentModel componentModel) {
      // Gson serializes the ComponentModelInfo wrapper reflectively.
      return GSON.toJsonTree(new ComponentModelInfo(componentModel));
    }

    //---- Misc methods ----

    @Override
    public String toString() {
        // The page is shown by id only.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("config", config)
                .append("page", page.getId())
                .append("inputParams", inputParams)
                .append("properties", properties)
                .append("bindings", bindings)
                .append("rootContainer", rootContainer)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers id, config, page and root container but not the property trees, bindings
        // or timeout state.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewModel viewModel = (ViewModel) o;

        if (!id.equals(viewModel.id)) return false;
        if (!config.equals(viewModel.config)) return false;
        if (!page.equals(viewModel.page)) return false;
        return rootContainer.equals(viewModel.rootContainer);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, using the usual 31 multiplier.
        int result = id.hashCode();
        result = 31 * result + config.hashCode();
        result = 31 * result + page.hashCode();
        result = 31 * result + rootContainer.hashCode();
        return result;
    }


    //---- Methods only used for metrics ----

    public int getComponentCount() {
        AtomicInteger count = new AtomicInteger(0);
        // Counts once per component that visit passes to the callback.
        this.rootContainer.visit(c -> count.incrementAndGet());
        return count.get();
    }

    public int getBindingCount() {
        AtomicInteger count = new AtomicInteger(0);
        this.rootContainer.visit(c -> count.addAndGet(c.getBindingCount()));
        // View-level bindings plus the sum of getBindingCount over every visited component.
        return this.bindings.size() + count.get();
    }

    @Nonnull
    @Override
    public AuditContext.Builder getAuditSnapshot() {
        // Extends the page's audit path with a "view" segment named by this view's qualified path,
        // which is its id string.
        return Objects.requireNonNull(this.page)
                .getAuditSnapshot()
                .extendPath(qualifiedPath -> qualifiedPath.extend("view", this.getQualifiedPath()));
    }

    /**
     * Mutable wrapper that gives each component a checked flag during
     * traverseComponentModelsForInfo.
     */
    private class ComponentModelSearchContainer {
      private ComponentModel component;
      private boolean checked = false;

      public ComponentModelSearchContainer(ComponentModel component) {
        this.component = component;
      }

      public boolean hasBeenChecked() {
        return checked;
      }

      public void setChecked(boolean checked) {
        this.checked = checked;
      }

      public ComponentModel getComponent() {
        return component;
      }
    }
}
