/*
 * Builds an expression editor for a binding, backed by a function factory that adds isAuthorized
 * and property on top of the designer's own expression functions. Two toolbar buttons insert
 * references into the code editor, replacing the current selection. The tag browser inserts a tag
 * path in braces, and the property browser inserts a property path made relative to the target
 * component. Once construction is done, the property tree is expanded to the target component on
 * the event dispatch thread.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.BrowsePropertiesButton;

import java.awt.EventQueue;

import org.apache.commons.lang3.StringUtils;

public class BindingExpressionEditor extends ExpressionEditor {

    private final BrowsePropertiesButton browseProperties;


    public BindingExpressionEditor(BindingEditContext editContext) {
        super(new PerspectiveExpressionFunctionFactory(editContext.getDesignerContext().getExpressionFunctionFactory()));

        BrowseTagsButton browseTags = new BrowseTagsButton(editContext.getDesignerContext()) {
            @Override
            protected void onTagSelected(TagPath tag) {
                // When the tag's source is blank, an empty [] prefix goes before its full string;
                // otherwise the full string is used as is. Either way the text is wrapped in
                // braces before insertion.
                getCodeEditor().setSelectedText(
                    braces(StringUtils.isBlank(tag.getSource()) ? "[]" + tag.toStringFull() : tag.toStringFull())
                );
            }
        };
        browseProperties = new BrowsePropertiesButton(editContext.getAdapter()) {
            @Override
            protected void onPropertySelected(PropertyPath path) {
                // The chosen path is made relative to the component that owns the property being
                // bound, and that relative form is what gets inserted.
                PropertyPath relativePath = path.makeRelative(editContext.getTargetProperty().getComponentPath());
                getCodeEditor().setSelectedText(braces(relativePath.toString()));
            }
        };


        addToolbarComponent(browseTags);
        addToolbarComponent(browseProperties);

        // Deferred with invokeLater so the expansion runs on the event dispatch thread after the
        // constructor and toolbar setup have finished.
        EventQueue.invokeLater(() -> {
            browseProperties.expandTree(editContext.getTargetProperty().getComponentPath());
        });
    }

    private static String braces(String text) {
        return '{' + text + '}';
    }

    private static final class PerspectiveExpressionFunctionFactory extends AbstractFunctionFactory {
        private PerspectiveExpressionFunctionFactory(FunctionFactory parent) {
            super(parent);
            // Registers both functions so the editor lists them under their categories; their
            // execute bodies return fixed values here, false and null.
            addFunction("isAuthorized", "Users", new IsAuthorizedFunction());
            addFunction("property", "Advanced", new PropertyFunction());
        }

        private static class IsAuthorizedFunction extends AbstractFunction {
            @Override
            protected String getFunctionDisplayName() {
                return "isAuthorized";
            }

            @Override
            public QualifiedValue execute(Expression[] args) {
                return new ImmutableQualifiedValue(false);
            }

            @Override
            public String getArgDocString() {
                return "isAllOf[, securityLevel...]";
            }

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
            public QualifiedValue execute(Expression[] args) {
                return new ImmutableQualifiedValue(null);
            }

            @Override
            public String getArgDocString() {
                return "propertyPath";
            }
        }


    }

}
