/*
 * Designer form of the component model, whose property config, events, scripts and child list can
 * be edited while it runs. The alter methods require the session queue and hand each change to the
 * matching binding, change-script, action or script collections. The inner Children class keeps
 * two structures under childrenLock: the display order of child address ids and a map from id to
 * child model. It also caches an unmodifiable ordered list and rebuilds it only after a change
 * sets isDirty. A child that is added or replaced is started first, then binding references are
 * resolved across its subtree, then its bindings start.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.property.DesignerPermissionModel;
import com.garvozo.perspective.gateway.property.DesignerPropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreePermissionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Component model used by the designer.  Its property config, events, scripts and list of children can be altered
 * in place while the model is running.
 */
public class DesignerComponentModel extends ComponentModel {

    private Children children;
    /**
     * Guards orderedIds, childMap and the rebuild of the ordered cache inside Children.
     */
    private final Object childrenLock = new Object();

    public DesignerComponentModel(ViewModel view, ComponentConfig config, int[] addressPath, DesignerComponentModel parent) {
        super(view, config, addressPath, parent);
    }


    /**
     * Applies a property config change to the bindings and change scripts.  Must be called from the session queue.
     */
    public void alterPropConfig(PropertyConfigChange change) {
        view.getSession().queue().requireInQueue();

        // Bindings and change scripts both receive the same change, in this order.
        bindings.applyConfigChange(change);
        changeScripts.applyConfigChange(change);
    }

    public void alterEvents(EventConfigChange change) {
        view.getSession().queue().requireInQueue();

        ((DesignerActionCollection) actions).alter(change);
    }

    public void alterScripts(ScriptConfigChange change) {
        view.getSession().queue().requireInQueue();
        // All three script collections are reset from the same ScriptConfig. For custom methods
        // this also discards any compiled methods.
        customMethods.setConfig(change.scriptConfig);
        messageHandlers.setConfig(change.scriptConfig);
        extensionFunctions.setConfig(change.scriptConfig);
    }

    @Override
    protected ActionCollection newActionHandler(EventConfig config) {
        return new DesignerActionCollection(this, config);
    }

    @Override
    protected PropertyTreePermissionModel createPermissionModel(PropertyType scope, PropertyConfigCollection config) {
        return new DesignerPermissionModel(scope, config);
    }

    boolean addChild(int childId, ComponentConfig config) {
        return children.add(childId, config);
    }

    public boolean removeChild(int addressId) {
        return children.delete(addressId);
    }

    boolean replaceChild(int childId, ComponentConfig newConfig) {
        return children.replace(childId, newConfig);
    }

    @Override
    protected void initChildren(List<ComponentConfig> configChildren) {
        // Builds the children from this model's own config.children, not from the configChildren
        // argument.
        children = new Children(config.children);
    }

    @Override
    @Nonnull
    protected List<ComponentModel> children() {
        // Returns the cached snapshot described in asList.
        return children.asList();
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("view", view)
                .append("config", config)
                .append("addressPath", addressPath)
                .append("addressPathString", addressPathString)
                .append("children", children)
                .append("properties", properties)
                .append("bindings", bindings)
                .append("parent", parent)
                .toString();
    }


    @Override
    public Optional<Component> getChild(int childId) {
        // Logs a warning and returns empty when no child has that id.
        return children.get(childId);
    }

    /**
     * Maintains an address-able heterogeneous list of child components.
     */
    class Children implements Iterable<ComponentModel> {

        /**
         * orderedIds holds the display order; childMap maps each address id, which is the last
         * element of a child's address path, to its model.
         */
        final ArrayList<Integer> orderedIds;
        final HashMap<Integer, ComponentModel> childMap;
        /**
         * Starts true so that the first asList call builds the cache.
         */
        boolean isDirty = true;
        List<ComponentModel> orderedCache;

        Children() {
            this.orderedIds = new ArrayList<>(4);
            this.childMap = new HashMap<>();
        }

        Children(List<ComponentConfig> childConfigs) {
            if (childConfigs != null) {
                this.orderedIds = new ArrayList<>(childConfigs.size());
                this.childMap = new HashMap<>(childConfigs.size());
                for (int i = 0; i < childConfigs.size(); i++) {
                    // Initial children get ids equal to their index. For example, the third config
                    // gets id 2 and an address path equal to this model's path plus 2.
                    childMap.put(i, new DesignerComponentModel(view, childConfigs.get(i),
                        ArrayUtils.add(addressPath, i), DesignerComponentModel.this));
                    orderedIds.add(i);
                }

            } else {
                this.orderedIds = new ArrayList<>(4);
                this.childMap = new HashMap<>(4);
            }
        }

        public Optional<Component> get(int id) {
            synchronized (childrenLock) {
                if (childMap.get(id) == null) {
                    log.warnf("Parent component '%s' failed to find child component with id '%d'.", addressPathString, id);
                    return Optional.empty();
                }
                return Optional.ofNullable(childMap.get(id));
            }
        }

        public boolean add(int addressId, ComponentConfig def) {
            boolean success = false;
            synchronized (childrenLock) {
                // For example, a parent path of [0, 3] with addressId 5 gives the child path [0,
                // 3, 5]. The new id goes to the end of the order.
                int[] path = ArrayUtils.add(addressPath, addressId);
                try {
                    ComponentModel child = new DesignerComponentModel(view, def, path, DesignerComponentModel.this);
                    orderedIds.add(addressId);
                    childMap.put(addressId, child);

                    startupComponent(child);
                    isDirty = true;
                    success = true;
                } catch (Exception e) {
                    // Any exception from building or starting the child is logged, and false is
                    // returned.
                    log.warnf("Could not create new child component.", e);
                }
            }
            return success;
        }

        private void startupComponent(ComponentModel component) {
            // Set up the component in the right order: the component itself, then binding references, then bindings.
            component.startup();
            // References are resolved across the whole subtree before any binding starts, so every
            // binding sees resolved references when it starts.
            component.visit(c -> c.getBindings().resolveReferences());
            component.visit(c -> c.getBindings().startup());
        }

        boolean delete(int addressId) {
            boolean success = false;
            synchronized (childrenLock) {
                // Negative ids and ids missing from the order are rejected before anything is shut
                // down.
                if (addressId < 0 || (orderedIds.indexOf(addressId) == -1)) {
                    log.warnf("Could not remove child from component at '%s', but no child with addressId %d found.",
                            addressPathString, addressId);
                    return false;
                }

                int componentIndex = orderedIds.indexOf(addressId);
                ComponentModel comp = childMap.get(addressId);
                if (comp == null) {
                    log.warnf("Could not delete child component from '%s', child with address %d not found.",
                            addressPathString, addressId, addressId);
                } else {
                    // The child is shut down before it is dropped from the map and the order.
                    comp.shutdown();
                    childMap.remove(addressId);
                    // componentIndex is an int, so this removes by position, not by value.
                    orderedIds.remove(componentIndex);
                    success = true;
                    isDirty = true;
                }
            }
            return success;
        }

        public boolean isEmpty() {
            synchronized (childrenLock) {
                return orderedIds.isEmpty();
            }
        }

        List<ComponentModel> asList() {
            // Rebuilds only after a change sets isDirty. The list handed out is unmodifiable, and
            // later changes build a new list instead of altering it.
            if (isDirty || orderedCache == null) {
                synchronized (childrenLock) {
                    orderedCache = Collections.unmodifiableList(orderedIds.stream()
                            .map(childMap::get)
                            .collect(Collectors.toList()));
                    isDirty = false;
                }
            }
            return orderedCache;
        }

        public int size() {
            synchronized (childrenLock) {
                return orderedIds.size();
            }
        }

        public boolean moveToHead(int addressId) {
            // For example, with the order [0, 1, 2], moveToHead(2) gives [2, 0, 1]. An unknown id
            // returns false and changes nothing.
            int currentIndex = orderedIds.indexOf(addressId);
            if (currentIndex != -1) {
                orderedIds.remove(currentIndex);
                orderedIds.add(0, addressId);
                isDirty = true;
                return true;
            } else {
                return false;
            }
        }

        public boolean moveToTail(int addressId) {
            int currentIndex = orderedIds.indexOf(addressId);
            if (currentIndex != -1) {
                if (currentIndex == orderedIds.size() - 1) {
                    return true; // Already in the tail position.  No action required.
                }

                // remove(int) returns the removed Integer, which is re-added at the end.
                Integer id = orderedIds.remove(currentIndex);
                orderedIds.add(id);
                isDirty = true;
                return true;
            } else {
                return false;
            }
        }

        public boolean moveUp(int addressId) {
            int currentIndex = orderedIds.indexOf(addressId);
            // Swaps the child with the one before it; for example, [0, 1, 2] with moveUp(2) gives
            // [0, 2, 1]. Index 0 returns true without a change, and an unknown id (-1) returns
            // false.
            if (currentIndex > 0) {
                Integer swap = orderedIds.get(currentIndex - 1);
                orderedIds.set(currentIndex - 1, orderedIds.get(currentIndex));
                orderedIds.set(currentIndex, swap);
                isDirty = true;
                return true;
            } else {
                return currentIndex == 0; // Return true if repositioning isn't necessary.
            }
        }

        public boolean moveDown(int addressId) {
            int currentIndex = orderedIds.indexOf(addressId);
            // Swaps the child with the one after it; for example, [0, 1, 2] with moveDown(0) gives
            // [1, 0, 2].
            if (currentIndex != -1 && currentIndex < orderedIds.size() - 1) {
                Integer swap = orderedIds.get(currentIndex + 1);
                orderedIds.set(currentIndex + 1, orderedIds.get(currentIndex));
                orderedIds.set(currentIndex, swap);
                isDirty = true;
                return true;
            } else return currentIndex == orderedIds.size() - 1; // Return true if repositioning isn't necessary.
        }

        @Nonnull
        @Override
        public Iterator<ComponentModel> iterator() {
            // Iterates the cached snapshot, so changes made during the iteration do not affect it.
            return asList().iterator();
        }

        @Override
        public void forEach(Consumer<? super ComponentModel> action) {
            // The lock is held while the action runs, so add, delete and replace wait until the
            // whole traversal ends.
            synchronized (childrenLock) {
                asList().forEach(action);
            }
        }

        @Override
        public Spliterator<ComponentModel> spliterator() {
            return asList().spliterator();
        }

        public boolean replace(int address, ComponentConfig component) {
            // Every failure is logged here, since callers only see the boolean result.
            boolean replaceSucceeded = false;
            try {
                synchronized (childrenLock) {
                    int childLocation = orderedIds.indexOf(address);
                    ComponentModel leaving = childMap.get(address);
                    if (leaving == null) {
                        log.errorf("Child index mapping error has occurred.  Component at '%s' did not have expected child with address ID '%d'.  Replacement did not complete.", addressPathString, address);
                    } else {
                        // The new child takes over the replaced child's address path and position.
                        leaving.shutdown();
                        // The new child gets its own copy of the leaving child's address path
                        // instead of sharing the array.
                        int[] path = Arrays.copyOf(leaving.addressPath, leaving.addressPath.length);
                        ComponentModel newComp = new DesignerComponentModel(view, component, path, DesignerComponentModel.this);
                        childMap.put(address, newComp);
                        // The address stays at the same index, so the replacement keeps the
                        // replaced child's position in the order.
                        orderedIds.set(childLocation, address);
                        startupComponent(newComp);
                        isDirty = true;
                        replaceSucceeded = true;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // orderedIds.set throws this when the address is in childMap but not in
                // orderedIds, because the index is then -1; the exception is logged and false is
                // returned.
                log.warnf("Component at '%s' attempted to replace child at index %d, but no child found.  Replacement not completed.", addressPathString, address);
            }
            return replaceSucceeded;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("indexes", orderedIds)
                    .append("children", childMap)
                    .append("isDirty", isDirty)
                    .append("orderedCache", orderedCache)
                    .toString();
        }
    }

    @Override
    @Nonnull
    public DesignerPropertyReference createPropertyReference(String referencePath, Consumer<PropertyTreeChangeEvent> subscriber, Set<Origin> acceptableOrigins) {
        // Returns a designer-specific reference tied to this model, using the caller's path,
        // subscriber and allowed origins.
        return new DesignerPropertyReference(this, referencePath, subscriber, acceptableOrigins);
    }

}
