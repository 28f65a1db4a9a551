/*
 * Maps type ids to factories for bindings and transforms, filled at construction with the built-in
 * types. createBinding and createTransform look up a factory by the type in a configuration and
 * call it. An unknown type falls back to a placeholder that logs a warning, and a
 * ConfigurationException from a factory yields a broken object instead of propagating.
 * Registration rejects duplicate ids, so the first factory registered for an id stays in place.
 */
package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.binding.HttpBindingConfig;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;
import com.garvozo.perspective.gateway.api.BindingRegistry;
import com.garvozo.perspective.gateway.api.Transform;
import com.garvozo.perspective.gateway.api.TransformFactory;
import com.garvozo.perspective.gateway.binding.expression.ExpressionBindingFactory;
import com.garvozo.perspective.gateway.binding.expression.structure.ExpressionStructureBinding;
import com.garvozo.perspective.gateway.binding.http.HttpBinding;
import com.garvozo.perspective.gateway.binding.property.PropertyBinding;
import com.garvozo.perspective.gateway.binding.query.QueryBindingFactory;
import com.garvozo.perspective.gateway.binding.tag.TagBindingFactory;
import com.garvozo.perspective.gateway.binding.tag.history.TagHistoryBindingFactory;
import com.garvozo.perspective.gateway.binding.transforms.expression.ExpressionTransformFactory;
import com.garvozo.perspective.gateway.binding.transforms.format.FormatTransformFactory;
import com.garvozo.perspective.gateway.binding.transforms.map.MapTransformFactory;
import com.garvozo.perspective.gateway.binding.transforms.script.ScriptTransform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;

public class BindingRegistryImpl implements BindingRegistry {
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.factory");

    /**
     * Binding factories keyed by the `type` field of a BindingConfig.
     */
    private final Map<String, BindingFactory> bindings;
    /**
     * Transform factories keyed by the `type` member of a transform's JSON config.
     */
    private final Map<String, TransformFactory> transforms;

    /**
     * Built-ins go through the same register methods as external callers, so an id registered
     * twice here would throw from the constructor.
     */
    public BindingRegistryImpl() {
        bindings = new HashMap<>();
        transforms = new HashMap<>();

        // Built-in bindings
        register("tag", new TagBindingFactory(PerspectiveExpression::create));
        register("query", new QueryBindingFactory(PerspectiveExpression::create));
        register("expr", new ExpressionBindingFactory());
        // The lambdas adapt constructors that need an expression creator into the two-argument
        // factory form.
        register("expr-struct", (ctx, config) -> new ExpressionStructureBinding(ctx, config, PerspectiveExpression::create));
        register("property", PropertyBinding::new);
        register("tag-history", new TagHistoryBindingFactory());
        // The raw JSON in config.config is parsed into an HttpBindingConfig before the binding is
        // built.
        register("http", (ctx, config) -> new HttpBinding(ctx, HttpBindingConfig.fromJson(config.config), PerspectiveExpression::create));

        // Transforms
        registerTransform("script", ScriptTransform::new);
        registerTransform("map", new MapTransformFactory());
        registerTransform("expression", new ExpressionTransformFactory());
        registerTransform("format", new FormatTransformFactory());
    }

    /**
     * A factory for a binding is a way we can defer the construction of an object until the point
     * where both the {@link BindingConfig} and the remainder of the parameters we're passing in are
     * known.
     */
    @Override
    public void register(String typeId, BindingFactory factory) {
        // putIfAbsent leaves the existing factory in place, and the exception reports the clash.
        // Registering "tag" a second time throws and keeps the first factory.
        BindingFactory existingFactory = bindings.putIfAbsent(typeId, factory);
        if (existingFactory != null) {
            throw new IllegalArgumentException(String.format("Binding type \"%s\" already registered.", typeId));
        }
    }

    @Override
    public void unregister(String typeId) {
        // Removing an id that was never registered does nothing.
        bindings.remove(typeId);
    }

    @Override
    public void registerTransform(String typeId, TransformFactory factory) {
        TransformFactory existingFactory = transforms.putIfAbsent(typeId, factory);
        if (existingFactory != null) {
            throw new IllegalArgumentException(String.format("Transform type \"%s\" already registered.", typeId));
        }
    }

    public Binding createBinding(BindingContext context, BindingConfig config) {
        // An unregistered type goes to MissingBinding.FACTORY, which logs a warning and returns a
        // placeholder, so this method never returns null for an unknown type.
        BindingFactory factory = bindings.getOrDefault(config.type, MissingBinding.FACTORY);
        try {
            return factory.create(context, config);
        }
        catch (ConfigurationException ex) {
            log.debugf("Unable to create '%s' binding.", config.type, ex);
            // The broken binding receives the context's publish method so it can send the failure
            // to the bound property.
            return new BrokenBinding(context::publish, ex);
        }
    }

    public Transform createTransform(BindingContext context, JsonObject config) {
        // The type must be present and a JSON primitive. An object or array value gets the same
        // broken transform as a missing one.
        if (!config.has("type") || !config.get("type").isJsonPrimitive()) {
            log.debugf("Invalid transform configuration, missing type.");
            return new BrokenTransform("Invalid transform configuration, missing type.");
        }
        String type = config.getAsJsonPrimitive("type").getAsString();
        TransformFactory factory = transforms.getOrDefault(type, MissingTransform.FACTORY);
        try {
            return factory.create(context, config);
        }
        catch (ConfigurationException ex) {
            log.debugf("Unable to create '%s' transform", type, ex);
            // Only the exception message is kept in the broken transform.
            return new BrokenTransform(ex.getMessage());
        }
    }

    private static class MissingTransform implements Transform {

        static final TransformFactory FACTORY = (context, config) -> {
            log.warnf("Found binding configuration with missing transform type \"%s\"", config.getAsJsonPrimitive("type"));
            return new MissingTransform();
        };

        @Override
        public CompletableFuture<QualifiedValue> transform(@NonNull QualifiedValue value) {
            // Passes the value through and replaces only its quality. An input of 42 with good
            // quality comes out as 42 with Error_Configuration.
            return CompletableFuture.completedFuture(new BasicQualifiedValue(value.getValue(), QualityCode.Error_Configuration));
        }
    }

    private static class MissingBinding implements Binding {

        static final BindingFactory FACTORY = (context, config) -> {
            log.warnf("Found binding configuration for missing binding type \"%s\"", config.type);
            return new MissingBinding();
        };

        /**
         * Startup, shutdown and refresh are all no-ops, so this placeholder never publishes to its
         * property.
         */
        @Override
        public void startup() {}

        @Override
        public void shutdown() {}

        @Override
        public void onUserRefresh() {
            //no-op
        }
    }
}
