/*
 * Feeds the bound property with the value of another property reachable from the target element,
 * and can write target changes back to it. The constructor checks the JSON config and builds a
 * PropertyReference that reports every source change to onPropertyChange. On startup, and again on
 * a user refresh, refresh either publishes a status constant for a broken reference or publishes
 * the current source value. Write-backs go through the session queue and name this binding as
 * their source, so onPropertyChange can drop the change events they cause.
 */
package com.garvozo.perspective.gateway.binding.property;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.constants.PropertyBindingConstants;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.AbstractBinding;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

/**
 * A binding that reads a value from a property on another component and
 * subscribes to its changes. If `bidirectional=true`, it is able to
 * write back to that property.
 */
public class PropertyBinding extends AbstractBinding implements PropertyBindingConstants {

    /**
     * Module logger; this class logs only at debug level for bad references and at trace level for
     * write-backs.
     */
    private static final LoggerEx LOG = LogUtil.getModuleLogger(
            "perspective",
            "binding.property"
    );

    /**
     * Created once in the constructor, started in onStartup and stopped in onShutdown; refresh and
     * write-back both go through it.
     */
    private final PropertyReference source;
    private final boolean bidirectional;

    public PropertyBinding(BindingContext bindingContext, BindingConfig bindingConfig) throws ConfigurationException {
        super(bindingContext);

        JsonObject config = bindingConfig.config;

        // Checks that path is a non-blank string and that bidirectional, if present, is a boolean
        // before either value is read below.
        ConfigCondition.ofObject(config)
                .requireNonBlankString("path")
                .optionalBoolean("bidirectional");

        // The raw path is kept as given; whether it parses or resolves is checked later in
        // refresh, not here.
        String sourceString = JsonUtilities.readString(config, "path", "");

        //allow bindings against the target component
        PerspectiveElement targetElement = bindingContext.getTargetElement();

        // Origin.ANY subscribes to changes from every origin, including this binding's own
        // write-backs, which onPropertyChange then filters out.
        source = targetElement.createPropertyReference(
                sourceString,
                this::onPropertyChange,
                Origin.ANY
        );

        // A missing bidirectional key means false.
        bidirectional = JsonUtilities.readBoolean(config, "bidirectional", false);
    }

    private void onPropertyChange(PropertyTreeChangeEvent propertyChangeEvent) {
        // Events carrying this binding as their source come from its own write-back in
        // onTargetPropertyChanged; republishing them would push the value back into the target and
        // could start a loop.
        if (propertyChangeEvent.source != this) {
            bindingContext.publish(propertyChangeEvent.readValue());
        }
    }

    @Override
    public boolean isBidirectional() {
        return bidirectional;
    }

    /**
     * Checks run in a fixed order and the first failure wins: an unparsable path publishes
     * BAD_REF, a parsed but unresolved one NOT_FOUND, and a path naming the target property itself
     * BAD_CONFIG. Only a reference passing all three is read.
     */
    private void refresh() {
        if (!source.isParsed()) {
            LOG.debugf(
                    "Invalid property reference: \"%s\"",
                    source.getRawPath()
            );

            bindingContext.publish(BAD_REF);

        } else if (!source.isResolved()) {
            LOG.debugf(
                    "Property reference not found: \"%s\"",
                    source.getRawPath()
            );

            bindingContext.publish(NOT_FOUND);

        } else if (source.isPropertySelfReference(bindingContext.getTargetProperty())) {
            LOG.debugf(
                    "Invalid property configuration: Cannot bind property \"%s\" to itself.",
                    source.getRawPath()
            );
            bindingContext.publish(BAD_CONFIG);
        } else {
            // An empty read falls back to NOT_FOUND, so something is always published.
            QualifiedValue initialValue = source.read().orElse(NOT_FOUND);
            // Only good-quality values are re-tagged as Good_Initial, which marks them as a first
            // load rather than a change; bad or uncertain qualities are published unchanged.
            if (initialValue.getQuality().isGood()) {
                initialValue = initialValue.derive(QualityCode.Good_Initial);
            }
            bindingContext.publish(initialValue);
        }
    }

    protected void onStartup() {
        // The reference is started before refresh so that refresh inspects and reads a started
        // reference.
        source.startup();
        refresh();
    }

    @Override
    public void onTargetPropertyChanged(QualifiedValue newTargetValue) {
        // The write runs later on the session queue, not on the calling thread. Passing this as
        // the writer is what lets onPropertyChange recognise and skip the change it produces.
        bindingContext.getSession().queue().submit(() -> {
            LOG.tracef(
                    "Property binding writing back to source (bidirectional=true), %s=%s",
                    source.getPropertyPath(),
                    newTargetValue
            );

            source.getPropertyTree().write(
                    source.getPropertyPath(),
                    newTargetValue,
                    Origin.BindingWriteback,
                    this
            );
        });
    }

    protected void onShutdown() {
        source.shutdown();
    }

    @Override
    public void onUserRefresh() {
        // Repeats the same checks and read as startup, so a good value is again published as
        // Good_Initial.
        refresh();
    }

}
