/*
 * Base for expression parse contexts tied to a binding context: it turns tag path text into bound
 * tag expressions and supplies the function factory for Perspective expressions. Tag listeners are
 * cached per parsed path, so every reference to the same tag within one context shares one
 * listener instead of subscribing again.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.expressions.BoundTagExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.expression.ExpressionBindingTagListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class AbstractExpressionParseContext implements ExpressionParseContext {
    /**
     * Each new listener gets its own derived copy of this value as its starting value.
     */
    public static final QualifiedValue INITIAL_TAG_VALUE = QualifiedValue.INITIAL_VALUE.derive();

    protected final BindingContext context;
    /**
     * Holds one listener per distinct tag path for the life of this context; nothing here ever
     * removes an entry.
     */
    private final Map<TagPath, TagListener> tagListenerMap = new HashMap<>();

    protected AbstractExpressionParseContext(@Nonnull BindingContext bindingContext) {
        this.context = bindingContext;
    }

    private TagListener createTagListener(TagPath tagPath) {
        return new ExpressionBindingTagListener(this.context, tagPath, INITIAL_TAG_VALUE.derive());
    }

    protected Expression createExpressionForTagReference(String pathSource) {
        TagPath tagPath;
        try {
            tagPath = TagPathParser.parse(pathSource);
        } catch (IOException e) {
            // A malformed path becomes an unchecked IllegalArgumentException that quotes the
            // source text and keeps the parse error as its cause.
            throw new IllegalArgumentException(String.format("Error parsing tag path \"%s\"", pathSource), e);
        }

        // Two references to the same path reuse the first listener.
        TagListener listener = tagListenerMap.computeIfAbsent(tagPath, this::createTagListener);
        BoundTagExpression expr = new BoundTagExpression(tagPath);
        expr.setType(Object.class);
        expr.setTagListenerDelegate(listener);
        return expr;
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        // A new factory is built on every call.
        return new PerspectiveElementFunctionFactory(this.context);
    }

}
