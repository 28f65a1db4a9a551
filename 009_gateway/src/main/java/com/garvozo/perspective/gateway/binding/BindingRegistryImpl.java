/*
 * Maps type ids to factories that build bindings and transforms. The constructor registers the
 * built-in types. Lookups by an unregistered type fall back to placeholder factories, and
 * factories that throw ConfigurationException are replaced by broken objects. So creation hands
 * back an object that reports a configuration error instead of failing, unless a factory throws
 * some other exception.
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

import javax.annotation.Nonnull;

public class BindingRegistryImpl implements BindingRegistry {
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.factory");

    /**
     * Keyed by the config's type string, such as "tag" or "expr-struct"; lookups are exact and
     * case-sensitive.
     */
    private final Map<String, BindingFactory> bindings;
    private final Map<String, TransformFactory> transforms;

    public BindingRegistryImpl() {
        bindings = new HashMap<>();
        transforms = new HashMap<>();

        // Each built-in id is registered once here, so a later register call with any of these ids
        // throws.
        register("tag", new TagBindingFactory(PerspectiveExpression::create));
        register("query", new QueryBindingFactory());
        register("expr", new ExpressionBindingFactory());
        register("expr-struct", (context, config) -> new ExpressionStructureBinding(context, config, PerspectiveExpression::create));
        register("property", PropertyBinding::new);
        register("tag-history", new TagHistoryBindingFactory());
        // The raw JSON in config.config is parsed by HttpBindingConfig.fromJson inside the
        // factory, so a parse failure that throws ConfigurationException becomes a BrokenBinding
        // in createBinding.
        register("http", (context, config) -> new HttpBinding(context, HttpBindingConfig.fromJson(config.config), PerspectiveExpression::create));

        registerTransform("script", ScriptTransform::new);
        registerTransform("map", new MapTransformFactory());
        registerTransform("expression", new ExpressionTransformFactory());
        registerTransform("format", new FormatTransformFactory());
    }

    @Override
    public void register(String typeId, BindingFactory factory) {
        // putIfAbsent keeps the first factory. A duplicate id throws, and the factory registered
        // earlier stays in place.
        BindingFactory existingFactory = bindings.putIfAbsent(typeId, factory);
        if (existingFactory != null)
            throw new IllegalArgumentException(String.format("Binding type \"%s\" already registered.", typeId));
    }

    @Override
    public void registerTransform(String typeId, TransformFactory factory) {
        TransformFactory existingFactory = transforms.putIfAbsent(typeId, factory);
        if (existingFactory != null)
            throw new IllegalArgumentException(String.format("Transform type \"%s\" already registered.", typeId));
    }

    public Binding createBinding(BindingContext context, BindingConfig config) {
        // An unknown config.type does not throw: MissingBinding.FACTORY logs a warning and returns
        // a binding that never publishes.
        BindingFactory factory = bindings.getOrDefault(config.type, MissingBinding.FACTORY);
        try {
            // Only ConfigurationException is caught; any other exception from a factory propagates
            // to the caller.
            return factory.create(context, config);
        }
        catch (ConfigurationException ex) {
            log.debugf("Unable to create '%s' binding.", config.type, ex);
            // The error binding publishes through the context, so the target property shows the
            // configuration error on startup.
            return new BrokenBinding(context::publish, ex);
        }
    }

    public Transform createTransform(BindingContext context, JsonObject config) {
        // "type" must be a JSON primitive, so an object or array there takes the missing-type
        // branch; a number such as 5 becomes the string "5". For example, {"type":"map"} uses
        // MapTransformFactory, {"type":"foo"} yields a MissingTransform, and {} yields a
        // BrokenTransform.
        if (config.has("type") && config.get("type").isJsonPrimitive()) {

            String type = config.getAsJsonPrimitive("type").getAsString();
            TransformFactory factory = transforms.getOrDefault(type, MissingTransform.FACTORY);
            try {
                return factory.create(context, config);
            }
            catch (ConfigurationException ex) {
                log.debugf("Unable to create '%s' transform", type, ex);
                return new BrokenTransform(ex.getMessage());
            }
        }
        else {
            log.debugf("Invalid transform configuration, missing type.");
            return new BrokenTransform("Invalid transform configuration, missing type.");
        }
    }


    /**
     * This class is used when a transform configuration has an unregistered type
     */
    private static class MissingTransform implements Transform {
        /**
         * Reached only from createTransform after "type" was confirmed to be a primitive, so
         * getAsJsonPrimitive here has a value to log.
         */
        static final TransformFactory FACTORY = (context, config) -> {
            log.warnf("Found binding configuration with missing transform type \"%s\"", config.getAsJsonPrimitive("type"));
            return new MissingTransform();
        };

        @Override
        public CompletableFuture<QualifiedValue> transform(@Nonnull QualifiedValue value) {
            // Keeps the incoming value but replaces its quality with Error_Configuration, unlike
            // BrokenTransform, which drops the value to null.
            return CompletableFuture.completedFuture(new BasicQualifiedValue(value.getValue(), QualityCode.Error_Configuration));
        }
    }


    /**
     * This class is used when a binding config has a type that is not registered.
     */
    private static class MissingBinding implements Binding {
        /**
         * Stateless, so the lambda is shared by every lookup of an unregistered binding type.
         */
        static final BindingFactory FACTORY = (context, config) -> {
            log.warnf("Found binding configuration for missing binding type \"%s\"", config.type);
            return new MissingBinding();
        };

        /**
         * All three lifecycle calls do nothing, so the target never gets a value from this
         * binding.
         */
        @Override
        public void startup() { }

        @Override
        public void shutdown() { }

        @Override
        public void onUserRefresh() { }
    }
}
