/*
 * Builds a one-line expression editor for bindings that adds two picker buttons, one for tags and
 * one for component properties. Each picker replaces the code editor's selected text with the
 * chosen path wrapped in braces. The expression function list comes from the designer's own
 * factory, extended by a private factory with two extra entries. Only the property picker is kept
 * in a field, because it needs both disposal and a deferred tree expansion; the tag picker needs
 * neither.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.scripteditor.component.SingleLineExpressionEditor;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.BrowsePropertiesButton;

import java.awt.EventQueue;

import org.apache.commons.lang3.StringUtils;

public class BindingSingleLineExpressionEditor extends SingleLineExpressionEditor {

    private final BrowsePropertiesButton browseProperties;

    public BindingSingleLineExpressionEditor(BindingEditContext editContext) {
        // The wrapping factory is handed to the superclass, so the editor offers the designer's
        // functions plus isAuthorized and property.
        super(new PerspectiveExpressionFunctionFactory(editContext.getDesignerContext().getExpressionFunctionFactory()));
        BrowseTagsButton browseTags = new BrowseTagsButton(editContext.getDesignerContext()) {
            @Override
            protected void onTagSelected(TagPath tag) {
                getCodeEditor().setSelectedText(braces(StringUtils.isBlank(tag.getSource())
                    ? "[]" + tag.toStringFull() // no source: prefix an empty provider
                    : tag.toStringFull()));
            }
        };

        browseProperties = new BrowsePropertiesButton(editContext.getAdapter()) {
            @Override
            protected void onPropertySelected(PropertyPath path) {
                // The chosen path is made relative to the component path of the property being
                // bound before it is inserted.
                PropertyPath relativePath = path.makeRelative(editContext.getTargetProperty().getComponentPath());
                getCodeEditor().setSelectedText(braces(relativePath.toString()));
            }
        };

        add(browseTags);
        add(browseProperties);

        // The tree expansion to the target component is queued on the event thread instead of
        // running inline, so it happens after construction has finished.
        EventQueue.invokeLater(() ->
            browseProperties.expandTree(editContext.getTargetProperty().getComponentPath())
        );
    }

    /**
     * Only the property picker holds resources released here, so callers must invoke dispose when
     * the editor is discarded.
     */
    public void dispose() {
        if (browseProperties != null) {
            browseProperties.dispose();
        }
    }

    private static String braces(String s) {
        return "{" + s + "}";
    }

    private static final class PerspectiveExpressionFunctionFactory extends AbstractFunctionFactory {

        private PerspectiveExpressionFunctionFactory(FunctionFactory parent) {
            super(parent);
            // Each function is registered with a display category, Users for isAuthorized and
            // Advanced for property, on top of the parent factory.
            addFunction(
                "isAuthorized",
                "Users",
                new IsAuthorizedFunction());
            addFunction(
                "property",
                "Advanced",
                new PropertyFunction());
        }

        private static class IsAuthorizedFunction extends AbstractFunction {
            @Override
            protected String getFunctionDisplayName() {
                return "isAuthorized";
            }

            @Override
            public QualifiedValue execute(Expression[] expressions) {
                // Evaluation ignores its arguments and always yields a qualified value of false.
                return new ImmutableQualifiedValue(false);
            }

            @Override
            public String getArgDocString() {
                return "isAllOf[, securityLevel...]";
            }

            /**
             * Declares a Boolean result type, while PropertyFunction declares none and keeps the
             * superclass type.
             */
            @Override
            public Class<Boolean> getType() {
                return Boolean.class;
            }
        }

        private static class PropertyFunction extends AbstractFunction {
            @Override
            protected String getFunctionDisplayName() {
                return "property";
            }

            @Override
            public QualifiedValue execute(Expression[] expressions) {
                // Evaluation ignores its argument and yields a qualified value wrapping null.
                return new ImmutableQualifiedValue(null);
            }

            @Override
            public String getArgDocString() {
                return "propertyPath";
            }

        }

    }

}
