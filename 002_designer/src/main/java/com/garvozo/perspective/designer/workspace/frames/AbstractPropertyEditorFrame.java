/*
 * Extends the component editor frame with one target property, turning the key's property scope
 * and path into a PropertyPath rooted at the primary component's symbolic path.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.PropertyPath;

import java.awt.Dimension;

public abstract class AbstractPropertyEditorFrame extends AbstractComponentEditorFrame {

    protected final PropertyKey targetProperty;
    protected final PropertyPath targetPropertyPath;

    public AbstractPropertyEditorFrame(
        PropertyFrameKey key,
        Dimension prefSize
    ) throws Exception {

        super(key.getEditor(), prefSize, key.getComponents());

        this.targetProperty = key.target;

        // Unlike the base class, a missing symbolic path is fatal here: construction fails with an
        // Exception.
        ComponentPath symbolicPath = getPrimaryComponentPath()
                .orElseThrow(() -> new Exception("Unable to look up component path"));

        this.targetPropertyPath = new PropertyPath(
                symbolicPath,
                key.target.scope,
                JsonPath.parse(key.target.path));


    }

    protected String getTargetPropertyDescription() {
        // For example, one component whose path ends in Label yields "Label." followed by the
        // property key's string form.
        return getTargetComponentsDescription() + "." + targetProperty;
    }

    public PropertyKey getTargetProperty() {
        return targetProperty;
    }

    public PropertyPath getTargetPropertyPath() {
        return targetPropertyPath;
    }
}
