package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.event.ViewStructureChangeEvent;
import com.garvozo.perspective.gateway.messages.designer.ComponentChange;
import com.garvozo.perspective.gateway.property.DesignerPermissionModel;
import com.garvozo.perspective.gateway.property.DesignerPropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.MDC;

/**
 * View model used in the design environment. This class adds methods that are only used
 * by the designer.
 */
public class DesignerViewModel extends ViewModel {

    private static final String MDC_VIEW = "design-view";


    public DesignerViewModel(PageModel session, ViewInstanceId id, ViewConfig config, JsonObject widgetMap) {
        super(session, id, config, widgetMap);
    }

    /**
     * Applies a single structure change and returns if the change was applied successfully or not.
     *
     * @param change the structure change
     * @return if the change was applied successfully.
     */
    private boolean applySingleStructureChange(@Nonnull ComponentChange change) {

        switch (change.changeType) {
            case ADD: {

                // The part before the last colon names the parent; a path with no colon is taken
                // whole as the parent. For "0:2:5" the parent is "0:2".
                String parentAddressPath = change.addressPath.contains(":") ?
                        change.addressPath.substring(0, change.addressPath.lastIndexOf(':')) :
                        change.addressPath;

                // The part after the last colon is the child id, so "0:2:5" gives 5; no colon
                // gives -1. A non-numeric tail throws NumberFormatException out of this method.
                int childId = change.addressPath.contains(":") ?
                        Integer.parseInt(
                                change.addressPath.substring(change.addressPath.lastIndexOf(":") + 1)) :
                        -1;

                boolean isAdded = this.addComponent(parentAddressPath, change.update, childId);
                if (isAdded) {
                    // The structure event is posted only when the tree actually changed, so
                    // listeners never see a failed add, delete or replace.
                    getViewEventManager().post(new ViewStructureChangeEvent(){});
                }

                return isAdded;
            }

            case DELETE: {
                boolean isRemoved = this.removeComponent(change.addressPath);
                if (isRemoved) {
                    getViewEventManager().post(new ViewStructureChangeEvent(){});
                }

                return isRemoved;
            }

            case REPLACE: {
                boolean isReplaced = this.replaceComponent(change.addressPath, change.update);
                if (isReplaced) {
                    getViewEventManager().post(new ViewStructureChangeEvent(){});
                }

                return isReplaced;
            }

            case RESYNC: {
                log.debugf("Full re-sync of view '%s' requested, shutting down root and restarting from config.", id.toString());
                // The old root is shut down before it is rebuilt from the new config, and the new
                // root is started only after initRoot has assigned it.
                rootContainer.shutdown();
                initRoot(change.update);
                rootContainer.startup();
                rootContainer.visit(c -> c.getBindings().startup());

                // A resync always reports success; failures inside rebuilding the root surface as
                // exceptions rather than false.
                return true;
            }
            default:
                log.errorf("Received request for unknown structure change type '%s', no change applied.", change.changeType.name());
                return false;
        }
    }

    /**
     * Applies a list of structure changes. This method is only used by the designer clients.
     *
     * @param changes the list of component changes to apply
     * @return if all component changes were applied successfully
     */
    boolean applyStructureChange(@Nonnull List<ComponentChange> changes) {
        // allMatch stops at the first false, so changes after a failed one in the list are never
        // applied.
        return changes.stream()
                .map(this::applySingleStructureChange)
                .allMatch(BooleanUtils::isTrue);
    }

    @Override
    protected ActionCollection newActionHandler(EventConfig config) {
        return new DesignerActionCollection(this, config);
    }

    @Override
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new DesignerPermissionModel(scope, config);
    }

    /**
     * Creates a top level container from the passed in component configuration and sets the rootContainer object
     * on the ViewModel.
     *
     * @param rootConfig the config object for the root component.
     */
    @Override
    protected void initRoot(ComponentConfig rootConfig) {
        // Any existing root is shut down here, so callers that already shut it down call shutdown
        // on it twice.
        if (rootContainer != null) {
            rootContainer.shutdown();
        }

        // Tag log output with the view id while the root container is built.
        MDC.put(MDC_VIEW, id.toString());

        try {
            // The top level component is not created the normal way, doesn't have an actual location or parent.
            rootContainer = new DesignerComponentModel(this, rootConfig, new int[] {0}, null);
            resolveReferences();
        } finally {
            // Removed in finally so the view id does not stay on the thread's log context if
            // building the root throws.
            MDC.remove(MDC_VIEW);
        }
    }

    /**
     * Replace a {@link DesignerComponentModel} at a specific location. {@link #rootContainer} can also be
     * replaced.
     *
     * @param addressPath the address of the component in segment form
     * @param newConfig the new config to seed the newly formed component with.
     */
    private boolean replaceComponent(String addressPath, ComponentConfig newConfig) {
        // Single-element array so the lambda below can record the result; a path that finds
        // nothing leaves it false.
        boolean[] didSucceed = {false};
        findChildByIndexLocation(addressPath)
            .ifPresent(component -> {
                // The root has no parent to replace it through, so it is rebuilt in place at
                // address 0 and started directly.
                if (component == rootContainer) {
                    rootContainer.shutdown();
                    rootContainer = new DesignerComponentModel(getView(), newConfig, new int[] { 0 }, null);
                    rootContainer.startup();
                    rootContainer.visit(c -> c.getBindings().startup());
                    didSucceed[0] = true;
                } else {
                    DesignerComponentModel parent = (DesignerComponentModel) ((Component) component).getParent();
                    assert parent != null;

                    // The component's own address is its index in the parent, which the parent
                    // uses to swap in the new config.
                    int index = ((DesignerComponentModel) component).getAddress();
                    parent.replaceChild(index, newConfig);
                    didSucceed[0] = true;
                }
            });

        return didSucceed[0];
    }

    /**
     * Alters a component based off an alter property message which is signaled from the designer.
     * Deletes a property config if it no longer exists in the designer.
     *
     * @param change the property configuration change message
     */
    void alterComponentPropConfig(PropertyConfigChange change) {
        // Must be run in the session queue
        getSession().queue().requireInQueue();

        // No address path means the ViewModel
        if ("".equals(change.componentPath)) {
            // An empty path targets the view's own properties rather than any child component.
            alter(change);
        }
        else {
            Optional<PerspectiveElement> opt = findChildByIndexLocation(change.componentPath);
            if (opt.isPresent()) {
                log.tracef("Altering component prop config found at '%s'", change.componentPath);
                ((DesignerComponentModel) opt.get()).alterPropConfig(change);
            }
            else {
                log.debugf("Received config change for missing component '%s'", change.componentPath);
            }
        }
    }

    /**
     * Alters the events on a component.
     *
     * @param change an {@link EventConfigChange} message
     */
    void alterComponentEvents(EventConfigChange change) {
        // Must be run in the session queue
        getSession().queue().requireInQueue();

        // No address path means the ViewModel
        if ("".equals(change.componentPath)) {
            ((DesignerActionCollection)actions).alter(change);
        }
        else {
            Optional<PerspectiveElement> opt = findChildByIndexLocation(change.componentPath);
            if (opt.isPresent()) {
                log.tracef("Altering component events found at '%s'", change.componentPath);
                ((DesignerComponentModel)opt.get()).alterEvents(change);
            }
            else {
                log.debugf("Received config change for missing component '%s'", change.componentPath);
            }
        }
    }

    /**
     * Alters the scripts on a component.
     *
     * @param change a {@link ScriptConfigChange} message
     */
    void alterComponentScripts(ScriptConfigChange change) {
        // Must be run in the session queue
        getSession().queue().requireInQueue();

        // No address path means the ViewModel, whose script changes are ignored.
        if (!"".equals(change.componentPath)) {
            Optional<PerspectiveElement> opt = findChildByIndexLocation(change.componentPath);
            if (opt.isPresent()) {
                log.tracef("Altering component scripts found at '%s'", change.componentPath);
                ((DesignerComponentModel)opt.get()).alterScripts(change);
            }
            else {
                log.debugf("Received config change for missing component '%s'", change.componentPath);
            }
        }
    }

    /**
     * Applies a property configuration change to this view model.
     */
    private void alter(PropertyConfigChange change) {
        // Check to see if the property config has been deleted, if so
        // remove it from the view config
        if (change.irrelevant && config.propConfig != null) {
            // A change marked irrelevant deletes the property's config; if the view has no
            // property config the change is applied like any other instead.
            config.propConfig.removeConfig(change.propertyKey);
        }
        else {
            bindings.applyConfigChange(change);
            changeScripts.applyConfigChange(change);
        }
    }

    /**
     * Adds the configured child component to the parent component specified in the function parameter location.
     */
    private boolean addComponent(String parentLocation, ComponentConfig config, int componentId) {
        if (config != null) {
            // The found element is cast without a check, so a path that resolves to something
            // other than a DesignerComponentModel throws ClassCastException.
            Optional<DesignerComponentModel> parent = findChildByIndexLocation(parentLocation)
                .map(c -> (DesignerComponentModel) c);

            if (parent.isPresent()) {
                return parent.get().addChild(componentId, config);
            }
            else {
                log.warnf("Failed to add child component, parent '%s' not found.", parentLocation);
                return false;
            }
        }
        else {
            log.warnf("Failed to add child component to '%s', null ComponentConfig.", parentLocation);
            return false;
        }
    }

    /**
     * Deletes the component at the supplied address path.
     *
     * @param addressPath the component's location in the tree.
     */
    private boolean removeComponent(String addressPath) {

        boolean success = false;
        Optional<PerspectiveElement> comp = findChildByIndexLocation(addressPath);
        // A non-component element at the path is neither removed nor logged, and the method
        // returns false.
        if (comp.isPresent() && comp.get() instanceof ComponentModel) {

            ComponentModel c = (ComponentModel) comp.get();
            // The root container is never removed; asking to delete it returns false.
            if (c != rootContainer) {

                int index = c.getAddress();
                Component parent = c.getParent();
                // Removal only goes through a designer parent; any other parent type leaves the
                // component in place and returns false.
                if (parent instanceof DesignerComponentModel) {
                    success = ((DesignerComponentModel) parent).removeChild(index);
                }
            }

        }
        else {
            log.warnf("Could not delete child component.  '%s' does not exist", addressPath);
        }

        return success;
    }

    @Nonnull
    @Override
    public DesignerPropertyReference createPropertyReference(
        String referencePath,
        Consumer<PropertyTreeChangeEvent> subscriber,
        Set<Origin> acceptableOrigins
    ) {
        return new DesignerPropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }
}
