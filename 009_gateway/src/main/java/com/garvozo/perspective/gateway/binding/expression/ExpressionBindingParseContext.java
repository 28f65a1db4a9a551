/*
 * Expression parse context for expression bindings that decides, for each bound path, whether it
 * names a component property or a tag. Property paths become BoundPropertyExpressions on the
 * binding's target element. Their property references are collected in creation order so callers
 * can read them after parsing. Every other path falls through to the inherited tag-reference
 * handling.
 */
package com.garvozo.perspective.gateway.binding.expression;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.perspective.common.api.LegacyPropertyRef;
import com.garvozo.perspective.common.api.PropertyRef;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.expression.AbstractExpressionParseContext;
import com.garvozo.perspective.gateway.expression.BoundPropertyExpression;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ExpressionBindingParseContext extends AbstractExpressionParseContext {

    /** The property references of the expressions created so far, in creation order. */
    private final List<PropertyReference> propertyReferences = new ArrayList<>();


    public ExpressionBindingParseContext(@Nonnull BindingContext context) {
        super(context);
    }

    /**
     * Returns the field itself rather than a copy, so the list keeps growing if more expressions
     * are parsed later.
     */
    public List<PropertyReference> getPropertyReferences() {
        return propertyReferences;
    }

    private static Expression createExpressionForPropertyReference(PerspectiveElement component, String path) throws RuntimeException {
        return new BoundPropertyExpression(component, path);
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {

        // A leading "[" sends the path to the tag branch even if one of the property parsers would
        // accept it. So a path like "[x]y" is always treated as a tag reference.
        if (!StringUtils.startsWith(path, "[") &&
            (PropertyRef.isParseable(path) || LegacyPropertyRef.isParseable(path))) {
            Expression expression = createExpressionForPropertyReference(context.getTargetElement(), path);
            // The cast holds because createExpressionForPropertyReference always builds a
            // BoundPropertyExpression.
            propertyReferences.add(((BoundPropertyExpression) expression).getPropertyReference());
            return expression;
        } else {
            // not a property ref, assume tag reference
            return createExpressionForTagReference(path);
        }
    }
}
