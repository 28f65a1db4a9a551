package com.garvozo.perspective.designer.binding;

import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

/**
 * Delegate for the "expression" transform; its panel is the binding expression editor, stores the
 * text under "expression", and starts a new transform as "{value}", the incoming value unchanged.
 */
public class ExpressionTransformDesignDelegate extends BindingDesignDelegate {

    protected ExpressionTransformDesignDelegate() {
        super("expression", "perspective.Transforms.Expression.Name", "perspective.Transforms.Expression.Desc");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        // Reuses the expression binding's panel with 16 px side insets; only the starting text
        // differs.
        return new ExpressionBindingDesignDelegate.ExpressionConfigPanel(context, "ins 0 16 0 16, fill") {
            @Override
            protected String getDefaultExpression() {
                // "{value}" passes the incoming value through, so a new transform changes nothing
                // until edited.
                return "{value}";
            }
        };
    }
}
