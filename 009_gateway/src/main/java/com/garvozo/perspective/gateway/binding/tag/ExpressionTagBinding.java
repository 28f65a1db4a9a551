package com.garvozo.perspective.gateway.binding.tag;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A dynamic implementation of {@link DirectTagBinding} that allows its TagPath to be driven by a configurable expression
 * binding.
 */
class ExpressionTagBinding extends DynamicTagBinding {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.ExpressionTag");

    /**
     * Produces raw string values that are parsed as tag paths; each new value can swap the
     * delegate.
     */
    private final PerspectiveExpression tagPathExpression;

    /**
     * @param bindingContext The context for this tag binding.
     * @param biDirectional TRUE if this binding can write to the tag
     * @param fallbackDelay The time out length for the fallback capability.
     * @param publishInitial TRUE if the binding should exactly match the tag state.
     * @param tagPathExpression The expression that emits raw string values, which can be turned into tag paths
     */
    ExpressionTagBinding(
        @Nonnull BindingContext bindingContext,
        boolean biDirectional,
        double fallbackDelay,
        boolean publishInitial,
        @Nonnull PerspectiveExpression tagPathExpression
    ) {
        super(bindingContext, biDirectional, fallbackDelay, publishInitial);
        this.tagPathExpression = tagPathExpression;
    }

    private void onExpressionValueChanged(@Nullable QualifiedValue value) {
        log.tracef("Expression emitted new value '%s'", Objects.toString(value));
        // A null result or non-good quality clears the delegate and publishes an error value,
        // never a stale tag value.
        if (value == null) {
            log.debug("Expression evaluation error: got a null QualifiedValue");
            this.onError(QualifiedValue.EXPRESSION_EVAL_ERROR.derive());
        } else if (!value.getQuality().isGood()) {
            log.debugf("Config error: incoming tag path from the expression has quality '%s'", value.getQuality().toString());
            this.onError(QualifiedValue.CONFIG_ERROR.derive());
        } else {
            // The value is turned into a string before parsing, so non-string expression results
            // are still tried as paths.
            String unParsedTagPath = TypeUtilities.toString(value.getValue());
            try {
                TagPath parsedTagPath = TagPathParser.parse(unParsedTagPath);
                this.onTagPathChanged(parsedTagPath);
            } catch (IOException e) {
                log.debug("Unable to parse the tag path emitted from the expression", e);
                // A path that fails to parse is published with a null value and
                // Error_InvalidPathSyntax quality.
                this.onError(new ImmutableQualifiedValue(null, QualityCode.Error_InvalidPathSyntax));
            }
        }
    }

    @Override
    protected void onStartup() {
        // The parent runs first; it restarts any held delegate before the expression starts
        // supplying paths.
        super.onStartup();

        //immediately push an initial value
        if(publishInitial)
            bindingContext.publish(INITIAL_VALUE);

        // Started last, since its callback can run onTagPathChanged, which needs the binding to be
        // running.
        tagPathExpression.startup(this::onExpressionValueChanged);
    }

    @Override
    protected void onShutdown() {
        // The delegate is shut down before the expression, so a late path no longer starts a
        // delegate because isRunning is then false.
        super.onShutdown();
        tagPathExpression.shutdown();
    }
}
