/*
 * Holds binding and transform design delegates in two maps keyed by each delegate's type id,
 * preloaded with the built-in kinds. Registering a delegate with an existing id replaces the
 * earlier one, lookups return Optional, and listings follow registration order.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerBindingRegistry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class DesignerBindingRegistryImpl implements DesignerBindingRegistry {

    private final Map<String, BindingDesignDelegate> bindings;
    private final Map<String, BindingDesignDelegate> transforms;

    public DesignerBindingRegistryImpl() {
        // LinkedHashMap keeps registration order, so listings show the built-ins first and later
        // additions after them. Replacing an id keeps that id's original position.
        bindings = new LinkedHashMap<>();
        transforms = new LinkedHashMap<>();

        registerBinding(new TagBindingDesignDelegate());
        registerBinding(new PropertyBindingDesignDelegate());
        registerBinding(new ExpressionBindingDesignDelegate());
        registerBinding(new ExpressionStructureBindingDesignDelegate());
        registerBinding(new QueryBindingDesignDelegate());
        registerBinding(new TagHistoryBindingDesignDelegate());
        registerBinding(new HttpBindingDesignDelegate());

        registerTransform(new MapTransformDesignDelegate());
        registerTransform(new FormatTransformDesignDelegate());
        registerTransform(new ScriptTransformDesignDelegate());
        registerTransform(new ExpressionTransformDesignDelegate());
    }

    @Override
    public void registerBinding(BindingDesignDelegate binding) {
        bindings.put(binding.getTypeId(), binding);
    }

    @Override
    public void registerTransform(BindingDesignDelegate transform) {
        transforms.put(transform.getTypeId(), transform);
    }


    /**
     * Empty when no binding delegate is registered under the type id.
     */
    public Optional<BindingDesignDelegate> findBinding(String typeId) {
        return Optional.ofNullable(bindings.get(typeId));
    }

    public Collection<BindingDesignDelegate> getBindingTypes() {
        // Returns the map's live values view, so it reflects later registrations.
        return bindings.values();
    }

    public Optional<BindingDesignDelegate> findTransform(String typeId) {
        return Optional.ofNullable(transforms.get(typeId));
    }

    public Collection<BindingDesignDelegate> getTransformTypes() {
        return transforms.values();
    }

}
