/*
 * Models one component of a view on the gateway and its whole subtree. The constructor builds four
 * property trees (position, meta, custom, props) from the config, merged with parent and
 * descriptor defaults. It then builds the child models recursively, followed by bindings, actions,
 * change scripts, custom methods, message handlers, extension functions and an optional delegate
 * for the component type. Every property-tree change is wrapped with the view id, address path and
 * property type and passed to the view. Browser writes come in through onPropertySync and client
 * events through onEventFired. dispatch walks an address path down to a descendant. Startup and
 * shutdown handle this component's parts first and then recurse into the children.
 */
package com.garvozo.perspective.gateway.model;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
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
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.garvozo.perspective.gateway.api.ExtensionFunction;
import com.garvozo.perspective.gateway.api.LoggingContext;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.event.ComponentNameChangeEvent;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.ClientPermissionModel;
import com.garvozo.perspective.gateway.property.ContextualPropertyChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.PyMethod;
import org.slf4j.MDC;

public class ComponentModel extends AbstractLifecycle implements Component {

    
    /**
     * Static, so one logger is shared by every component model; getLogger and the error paths all
     * write here.
     */
    protected static LoggerEx log = LogUtil.getModuleLogger("com.garvozo.perspective", ComponentModel.class.getSimpleName());

    protected final ViewModel view;
    protected final ComponentConfig config;
    /**
     * Child-index path to this component: each child gets its parent's path with its own index
     * appended. For example, child 1 of a component at [0, 2] gets [0, 2, 1], and
     * addressPathString becomes "0:2:1".
     */
    protected final int[] addressPath;
    protected final String addressPathString;

    /**
     * Volatile because the meta "name" subscription can rewrite it while other threads call
     * getName. It stays "" until the constructor reads the configured name.
     */
    private volatile String name = "";

    /**
     * Filled by initProperties with exactly the position, meta, custom and props trees.
     */
    protected final Map<PropertyType, PropertyTree> properties;

    protected final BindingCollection bindings;
    protected final PropertyChangeScriptCollection changeScripts;

    protected final ActionCollection actions;
    protected final CustomMethodCollection customMethods;
    protected final MessageHandlerCollection messageHandlers;

    protected final ExtensionFunctionCollection extensionFunctions;

    protected final ComponentModel parent;

    /**
     * Null when the config has no children; read it through children(), which turns null into an
     * empty list.
     */
    private ArrayList<ComponentModel> children;

    /**
     * Null when no delegate factory is registered for config.type.
     */
    @Nullable
    private final ComponentModelDelegate delegate;


    public ComponentModel(@Nonnull ViewModel view,
                          @Nonnull ComponentConfig config,
                          @Nonnull int[] addressPath,
                          @Nullable ComponentModel parent) {
        // parent, config and view must be assigned before initProperties runs, because it reads
        // the parent's type for position defaults and the view's session for the queue and
        // registry.
        this.parent = parent;

        this.addressPath = addressPath;
        this.config = config;
        this.view = view;

        this.addressPathString = StringUtils.join(addressPath, ':');

        properties = initProperties();

        // Children are built inside this constructor, so the whole subtree exists before this
        // component's own bindings and scripts are created.
        initChildren(config.children);

        // In the Designer scope, bindings and change scripts are created with isDesigner set.
        boolean isDesigner = getSession().scope() == SessionScope.Designer;
        bindings = BindingCollection.create(config.propConfig, ElementBindingHarness.newFactory(this), log, isDesigner);
        actions = newActionHandler(config.events);
        changeScripts = PropertyChangeScriptCollection.create(this, config.propConfig, isDesigner);
        customMethods = new CustomMethodCollection(this, config.scripts);
        messageHandlers = new MessageHandlerCollection(this, config.scripts);
        extensionFunctions = new ExtensionFunctionCollection(this, config);

        // The delegate factory receives this model after every collection above exists, but before
        // the name is read from meta.
        this.delegate = ComponentModelDelegateRegistry
                .get(getSession().getGatewayContext())
                .find(config.type)
                .map(factory -> factory.create(this))
                .orElse(null);

        // Falls back to "undefined" when meta has no "name" entry.
        this.setName(JsonUtilities.readString(config.meta, "name", "undefined"));
        // Keeps the name field in step with later writes to meta.name from any origin.
        properties.get(PropertyType.meta).subscribe("name", Origin.ANY, this::onNameChange);
    }

    /**
     * Converts the new value to a string, stores it and posts a name-change event to the view. Any
     * failure only logs a warning, and the previous name is kept.
     */
    private void onNameChange(PropertyTreeChangeEvent event) {
        try {
            final String name = TypeUtilities.toString(event.readValue().getValue());
            setName(name);
            view.getViewEventManager().post(new ComponentNameChangeEvent() { });
        }
        catch (Exception e) {
            getLogger().warn("Could not update 'name'", e);
        }
    }

    /**
     * Overridable factory for the action collection; the constructor calls it, so a subclass can
     * supply its own handler.
     */
    protected ActionCollection newActionHandler(EventConfig config) {
        return new ActionCollection(this, config);
    }

    protected void initChildren(List<ComponentConfig> configChildren) {
        if (configChildren != null) {
            ArrayList<ComponentModel> children = new ArrayList<>(configChildren.size());
            for (int i = 0; i < configChildren.size(); i++) {
                // Each child gets this model as its parent and the address path extended with its
                // list index i.
                children.add(new ComponentModel(view, configChildren.get(i), ArrayUtils.add(addressPath, i), this));
            }
            this.children = children;
        }
        else {
            this.children = null;
        }
    }

    @Override
    public Optional<ExtensionFunction> findExtensionFunction(String name) {
        return extensionFunctions.find(name);
    }

    /**
     * Returns the index of this component within its parent. It needs a non-empty addressPath; an
     * empty one makes the index -1 and throws ArrayIndexOutOfBoundsException.
     */
    int getAddress() {
        return addressPath[addressPath.length - 1];
    }

    /**
     * All four trees share the session's ExecutionQueue, and each gets its own permission model
     * built from config.propConfig.
     */
    protected Map<PropertyType, PropertyTree> initProperties() {

        ExecutionQueue queue = view.getSession()
            .queue();

        Map<PropertyType, PropertyTree> properties = new EnumMap<>(PropertyType.class);

        // Position - take parent position defaults
        Map<String, ComponentDescriptor> registry = view.getSession()
            .getPerspectiveContext()
            .getComponentRegistry()
            .get();

        // Produces an empty object when there is no parent, the parent type is not registered, or
        // the parent descriptor gives no child position defaults.
        JsonObject positionDefaultsFromParent = Optional.ofNullable(parent)
            .map(p -> p.config)
            .map(c -> c.type)
            .map(registry::get)
            .flatMap(ComponentDescriptor::childPositionDefaults)
            .orElseGet(JsonObject::new);

        // Position - take config defaults
        JsonObject positionDefaultsFromConfig = config.position;

        // The parent's child defaults are merged with this component's configured position.
        JsonObject position = JsonUtilities.merge(positionDefaultsFromParent, positionDefaultsFromConfig);

        properties.put(
            PropertyType.position,
            new PropertyTree(
                position,
                queue,
                createPermissionModel(PropertyType.position, config.propConfig)
            )
        );

        // Meta - take config defaults
        JsonObject metaProps = PerspectiveModule.defaultMetaProps();
        // Starts from the module's default meta props and merges config.meta in only when it is
        // present.
        if (config.meta != null) {
            metaProps = JsonUtilities.merge(metaProps, config.meta);
        }

        properties.put(
            PropertyType.meta,
            new PropertyTree(
                metaProps,
                queue,
                createPermissionModel(PropertyType.meta, config.propConfig)
            )
        );

        // Custom - no defaults

        JsonObject custom = (config.custom != null) ? config.custom : new JsonObject();
        properties.put(
            PropertyType.custom,
            new PropertyTree(
                custom,
                queue,
                createPermissionModel(PropertyType.custom, config.propConfig)
            )
        );

        // Props - descriptor defaults
        ComponentDescriptor descriptor = registry.get(config.type);

        PropertyTree props;
        PropertyTreePermissionModel propsPrivacy = createPermissionModel(PropertyType.props, config.propConfig);
        // Without a descriptor, the props tree gets config.props with no defaults merged in.
        if (descriptor == null) {
            // No descriptor registered for this type: use the configured props as they are.
            log.warnf("No registered component for type-id: \"%s\"", config.type);

            props = new PropertyTree(
                config.props,
                queue,
                propsPrivacy
            );
        } else {
            JsonObject defaultProperties = descriptor.defaultProperties();
            props = new PropertyTree(
                JsonUtilities.merge(defaultProperties, config.props),
                queue,
                propsPrivacy
            );
        }

        properties.put(PropertyType.props, props);

        // Subscriptions are added only after all four trees exist, so every tree change is
        // forwarded to the view.
        properties.forEach(this::subscribeToProps);
        return properties;
    }

    /**
     * Overridable hook; the default builds a ClientPermissionModel for the given scope and the
     * property config.
     */
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new ClientPermissionModel(scope, config);
    }

    private void subscribeToProps(PropertyType propType, PropertyTree tree) {
        tree.subscribeAll(propertyChangeEvent -> {
            // Adds the view id, address path and tree type to the raw change, so the view can tell
            // which component and tree produced it.
            ContextualPropertyChangeEvent event = new ContextualPropertyChangeEvent(
                view.getId(),
                getComponentAddressPath(),
                propType,
                propertyChangeEvent
            );

            view.onComponentPropertyChange(event);
        });
    }

    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getQualifiedPath() {
        // Example: a view path "V", a root named "root" and a child named "btn" give "V/root/btn".
        return view.getQualifiedPath() + "/" + memoizedNamePath.get();
    }

    /**
     * Computed on the first call and cached from then on. Later name changes in this component or
     * its ancestors therefore do not change the qualified path or the MDC "component" value.
     */
    private final Supplier<String> memoizedNamePath = Suppliers.memoize(this::calculateNamePath);

    /**
     * Walks the getParent chain up to the root, putting each name at the front, so the result
     * reads from root to this component.
     */
    private String calculateNamePath() {
        LinkedList<String> names = new LinkedList<>();

        Component c = this;
        while (c != null) {
            names.addFirst(c.getName());
            c = c.getParent();
        }

        return StringUtils.join(names, '/');
    }

    /**
     * Returns empty when no custom method of that name is configured.
     */
    public Optional<PyMethod> findCustomMethod(String methodName) {
        return customMethods.find(methodName);
    }

    @Override
    public LoggingContext getMdcParent() {
        return getView();
    }

    @Override
    public void mdcSetup() {
        // Each mdcSetup is paired with mdcTeardown in a finally block (startup, shutdown,
        // onEventFired), so the key never stays on the thread after the work ends.
        MDC.put("component", memoizedNamePath.get());
    }

    @Override
    public void mdcTeardown() {
        MDC.remove("component");
    }

    /**
     * Startup runs the delegate, handlers, actions and scripts; the view starts the bindings
     * afterwards, in dependency order, so all of these are running before bindings start writing
     * values. Children start after their parent.
     */
    @Override
    protected void onStartup() {
        try {
            mdcSetup();

            if (delegate != null) delegate.startup();

            messageHandlers.startup();
            actions.startup();
            changeScripts.startup();
            extensionFunctions.startup();
        }
        finally {
            mdcTeardown();
        }

        // do our children next
        children().forEach(AbstractLifecycle::startup);
    }

    /**
     * Bindings stop first, then the remaining parts stop in the reverse of their startup order.
     * The children are shut down only after this component.
     */
    @Override
    protected void onShutdown() {
        try {
            mdcSetup();
            // Bindings are stopped here even though the view, not onStartup, starts them.
            bindings.shutdown();
            extensionFunctions.shutdown();
            changeScripts.shutdown();
            actions.shutdown();
            messageHandlers.shutdown();
            if (delegate != null) delegate.shutdown();
        }
        finally {
            mdcTeardown();
        }

        // do children last
        children().forEach(AbstractLifecycle::shutdown);
    }

    @Override
    public String getComponentAddressPath() {
        return addressPathString;
    }

    @Override
    public String getType() {
        return config.type;
    }

    @Override
    public LoggerEx getLogger() {
        return log;
    }

    @Nullable
    @Override
    public Component getParent() {
        return parent;
    }

    public Optional<ComponentModelDelegate> getModelDelegate() {
        return Optional.ofNullable(delegate);
    }

    /**
     * Must run on the session queue, which requireInQueue checks.
     */
    public void refreshBinding(PropertyKey property) {
        getSession()
            .queue()
            .requireInQueue();

        AbstractBindingHarness binding = bindings.get(property);

        if (binding != null) {
            binding.refresh();
        }
        else {
            // Thrown when the property has no binding, so refreshing an unbound property fails
            // rather than doing nothing.
            throw new IllegalArgumentException(String.format(
                    "No binding on property \"%s\".",
                    property));
        }
    }

    /**
     * Sends the client an "event-fired" message whose type and name are both "component-focus",
     * with an empty payload. It must be called on the session queue.
     */
    public void focus() {
        getSession()
                .queue()
                .requireInQueue();
        Gson gson = getSession().getPerspectiveContext().getSharedGson();

        try {
            EventFiredMsg message = new EventFiredMsg(
                    Objects.requireNonNull(getView()).getId().toString(),
                    getComponentAddressPath(),
                    "component-focus",
                    "component-focus",
                    new JsonObject()
            );
            Objects.requireNonNull(getPage()).send("event-fired", gson.toJson(message));
        } catch (IOException | NullPointerException e) {
            log.error("Unable to send focus message from script to running session", e);
        }
    }

    /**
     * Same pattern as focus, using the "component-tooltip" event to open the tooltip on the
     * client.
     */
    public void requestTooltip() {
        getSession()
                .queue()
                .requireInQueue();
        Gson gson = getSession().getPerspectiveContext().getSharedGson();

        try {
            EventFiredMsg message = new EventFiredMsg(
                    Objects.requireNonNull(getView()).getId().toString(),
                    getComponentAddressPath(),
                    "component-tooltip",
                    "component-tooltip",
                    new JsonObject()
            );
            Objects.requireNonNull(getPage()).send("event-fired", gson.toJson(message));
        } catch (IOException | NullPointerException e) {
            log.error("Unable to open tooltip from script to running session", e);
        }
    }

    /**
     * Same pattern as focus, using "component-tooltip-remove" to close an open tooltip.
     */
    public void removeTooltip() {
        getSession()
                .queue()
                .requireInQueue();
        Gson gson = getSession().getPerspectiveContext().getSharedGson();

        try {
            EventFiredMsg message = new EventFiredMsg(
                    Objects.requireNonNull(getView()).getId().toString(),
                    getComponentAddressPath(),
                    "component-tooltip-remove",
                    "component-tooltip-remove",
                    new JsonObject()
            );
            Objects.requireNonNull(getPage()).send("event-fired", gson.toJson(message));
        } catch (IOException | NullPointerException e) {
            log.error("Unable to remove open tooltip from script to running session", e);
        }
    }

    /**
     * - Start at an intermediate point in the address path
     * - Run the task at the last point of the address path
     * - Each index in the path represents the 0-based index of the child at that point
     * - i.e., consider addressPath = [1, 2, 3]
     * - Step 1: Get the 2-th child of [this]. That object is now [this]
     * - Step 2: Get 3-th child of that. That object is now [this]
     * - Now run the task
     *
     * @param propPath     the address
     * @param pointer the current point in the address
     * @param task    the task to actually run
     */
    public void dispatch(int[] propPath, int pointer, Consumer<ComponentModel> task) {
        // Each call's pointer marks this component's own entry in propPath. Example: from the root
        // with [0, 2, 1] and pointer 0, the walk goes to child 2 with pointer 1, then to its child
        // 1 with pointer 2. That equals length - 1, so the task runs there.
        if (pointer == propPath.length - 1) {
            task.accept(this);
        }
        else {
            // walk to the child at the next position in the index array
            int index = propPath[pointer + 1];

            Optional<Component> child = getChild(index);

            // The cast holds because every child is built as a ComponentModel in initChildren.
            if (child.isPresent()) {
                ((ComponentModel) child.get()).dispatch(
                    propPath,
                    pointer + 1,
                    task);
            }
            else {
                // When a child index is missing, the walk stops with a warning and the task never
                // runs.
                log.warnf("Attempted to dispatch to '%s.%s', but '%s' '%s' doesn't have child index %d",
                    view.getId(), StringUtils.join(propPath, ':'),
                    config.type,
                    memoizedNamePath.get(),
                    index);
            }
        }
    }

    @Nonnull
    protected List<ComponentModel> children() {
        // Never returns null, so callers can stream or iterate without checks.
        return children == null ? Collections.emptyList() : children;
    }

    /**
     * Applies a batch of values sent from the browser to one property tree, tagged with
     * Origin.Browser and this component.
     */
    void onPropertySync(PropertyType propType, JsonObject value) {
        if (log.isTraceEnabled()) {
            // Logs each top-level key being written, but only when trace logging is on.
            for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
                String propertyPath = entry.getKey();
                JsonElement propertyValue = entry.getValue();
                log.tracef("onPropertySync writing %s.%s.%s=%s",
                        addressPathString,
                        propType,
                        propertyPath,
                        propertyValue);
            }
        }
        try {
            properties.get(propType).writeAll(value, Origin.Browser, this);
        } catch (Exception ex) {
            // Write failures are logged and swallowed, so one bad sync does not stop the caller.
            log.warn("Error writing.", ex);
        }
    }

    @Override
    public void fireEvent(String eventType, String eventName, Object eventObject) {
        // Only the "model" event type goes to the client; every other type runs through the
        // component's configured actions.
        if ("model".equals(eventType)) {
            fireModelEvent(eventType, eventName, eventObject);
        } else {
            fireActionEvent(eventType, eventName, eventObject);
        }
    }

    private void fireModelEvent(String eventType, String eventName, Object eventObject) {
        if (view != null) {

            ExecutionQueue queue = getSession().queue();
            Page page = view.getPage();
            // This check runs only when JVM assertions are enabled.
            assert page != null;

            Runnable fire = () -> {
                try {
                    Gson gson = getSession()
                        .getPerspectiveContext()
                        .getSharedGson();

                    // A null event object becomes an empty JSON object. A non-null one must
                    // serialize to a JSON object, because getAsJsonObject throws for any other
                    // shape and only IOException is caught.
                    JsonObject eventObjectJson = eventObject == null
                        ? new JsonObject()
                        : gson.toJsonTree(eventObject).getAsJsonObject();

                    EventFiredMsg message = new EventFiredMsg(
                        view.getId().toString(),
                        addressPathString,
                        eventType,
                        eventName,
                        eventObjectJson
                    );

                    String payload = gson.toJson(message);
                    // When the page is not connected, the message is dropped without any log.
                    if (page.isConnected()) {
                        page.send("event-fired", payload);
                    }
                } catch (IOException e) {
                    getLogger()
                        .warnf(
                            "Unable to fire model event %s for %s",
                            eventName,
                            this.name,
                            e
                        );
                }
            };

            // Runs inline when already on the session queue; otherwise it submits the work to the
            // queue, so sending always happens on the queue.
            if (queue.isInQueue()) {
                fire.run();
            } else {
                queue.submit(fire);
            }
        } else {
            getLogger().warnf("Cannot fire client model event for element outside of view.");
        }
    }

    private void fireActionEvent(String eventType, String eventName, Object eventObject) {
        ExecutionQueue queue = getSession().queue();

        Runnable fire = () -> actions.fireEvent(eventType, eventName, eventObject);

        // Uses the same inline-or-submit rule as fireModelEvent, so actions always run on the
        // session queue.
        if (queue.isInQueue()) {
            fire.run();
        } else {
            queue.submit(fire);
        }
    }

    /**
     * Called with a client event while on the session queue. "model" events go to the delegate;
     * all others go to the gateway-scoped actions.
     */
    void onEventFired(EventFiredMsg message) {
        getSession()
            .queue()
            .requireInQueue();

        try {
            mdcSetup();

            if ("model".equals(message.getEventType())) {
                executeGatewayScopedDelegateEvent(message);
            } else {
                executeGatewayScopedActions(message);
            }
        } finally {
            mdcTeardown();
        }
    }

    private void executeGatewayScopedActions(EventFiredMsg message) {
        log.tracef(
            "Event fired. %s fired %s/%s",
            addressPathString,
            message.getEventType(),
            message.getEventName()
        );

        actions.executeGatewayScopedActions(
            message.getEventType(),
            message.getEventName(),
            message.getEvent()
        );
    }

    private void executeGatewayScopedDelegateEvent(EventFiredMsg message) {
        if (delegate != null) {
            // A "model" event for a component type with no delegate only logs a warning.
            delegate.handleEvent(message);
        } else {
            getLogger()
                .warnf(
                    "Could not execute gateway scoped delegate event, delegate for %s is null",
                    name
                );
        }
    }

    /**
     * Builds a recursive JSON snapshot containing type, id (the address path string), one entry
     * per property type named after it, and a "children" array. The array is added only when there
     * are children.
     */
    public JsonElement getComponentState() {
        JsonObject object = new JsonObject();

        object.addProperty("type", config.type);
        object.addProperty("id", addressPathString);

        properties.forEach((type, tree) -> object.add(type.name(), tree.toJson()));

        if (!children().isEmpty()) {
            JsonArray childArray = new JsonArray();

            children().forEach(model -> childArray.add(model.getComponentState()));

            object.add("children", childArray);
        }

        return object;
    }

    public int getBindingCount() {
        return bindings.size();
    }

    BindingCollection getBindings() {
        return bindings;
    }

    public Optional<PropertyConfig> getPropertyConfig(PropertyKey property) {
        // Returns empty when the config has no property configuration at all, or none for this
        // property.
        return Optional.ofNullable(config.propConfig)
            .flatMap(propConfig -> propConfig.findConfig(property));
    }

    // Returns an identifier combining the component type, name and address path.
    public String getTraceId() {
        // Example: type "t", name "n" and path "0:1" give "t-n-0:1".
        return config.type + "-" + getName() + "-" + addressPathString;
    }


    @Override
    @Nullable
    public PropertyTree getPropertyTreeOf(@Nullable PropertyType type) {
        // A null type returns null instead of failing the map lookup.
        return type == null ? null : properties.get(type);
    }

    @Nonnull
    @Override
    public Optional<PerspectiveElement> findChildByName(@Nonnull Iterator<String> pathIterator) {
        // Consumes one name per level and returns this component once the iterator runs out.
        // Example: ["a", "b"] from the root finds the child named "a", then its child named "b".
        if (pathIterator.hasNext()) {
            String childToFind = pathIterator.next();

            if (!children().isEmpty()) {
                // When siblings share a name, the first one in child order wins; a name that
                // matches nothing returns empty.
                return children().stream()
                    .filter(child -> childToFind.equals(child.getName()))
                    .findFirst()
                    .flatMap(child -> child.findChildByName(pathIterator)); // recur
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.of(this);
        }
    }

    @Override
    public Optional<Component> getChild(int childId) {
        // Negative or out-of-range ids return empty instead of throwing.
        if (!children().isEmpty() && childId >= 0 && childId < children.size()) {
            return children.get(childId) != null
                ? Optional.of(children.get(childId))
                : Optional.empty();
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Collection<Component> getChildren() {
        List<ComponentModel> children = children();
        if (!children.isEmpty()) {
            // Returns a copy, so callers cannot change the internal child list.
            return new ArrayList<>(children);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public ViewModel getView() {
        return view;
    }

    @Override
    @Nonnull
    public PropertyReference createPropertyReference(
        String referencePath,
        Consumer<PropertyTreeChangeEvent> subscriber,
        Set<Origin> acceptableOrigins
    ) {
        return new PropertyReference(
            this,
            referencePath,
            subscriber,
            acceptableOrigins
        );
    }

    @Override
    @Nonnull
    public AuditContext.Builder getAuditSnapshot() {
        // Needs a page, since requireNonNull throws without one. It extends the page's audit path
        // with a "component" entry set to this component's qualified path.
        return Objects.requireNonNull(getPage())
            .getAuditSnapshot()
            .extendPath(
                qualifiedPath -> qualifiedPath.extend(
                    "component",
                    getQualifiedPath()
                ));
    }

    /**
     * Visits in depth-first pre-order: this component first, then each child's subtree in index
     * order.
     */
    public void visit(Consumer<ComponentModel> visitor) {
        visitor.accept(this);
        children().forEach(child -> child.visit(visitor));
    }
}
