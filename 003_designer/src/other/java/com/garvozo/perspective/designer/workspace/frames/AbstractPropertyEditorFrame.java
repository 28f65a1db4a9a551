package com.garvozo.perspective.designer.workspace.frames;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.PropertyPath;

import java.awt.Dimension;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A convenient superclass for anything editing one or more component properties. It combines
 * the primary component path stored in {@code #primaryComponentPath} with each target property
 * into a PropertyPath representing the final edit target.
 */
public abstract class AbstractPropertyEditorFrame extends AbstractComponentEditorFrame {

    protected final List<Pair<PropertyKey, PropertyPath>> targetProperties;

    /**
     * Throws when the primary component path could not be resolved, since every target
     * PropertyPath is built on it.
     */
    public AbstractPropertyEditorFrame(PropertyFrameKey key, Dimension prefSize) throws Exception {
        super(key.getEditor(), prefSize, key.getComponents());

        // With the information we've already established, we can uniquely resolve the property path
        // for the set target properties.
        ComponentPath symbolicPath = getPrimaryComponentPath()
                .orElseThrow(() -> new Exception("Unable to look up component path"));

        // Each target pairs its key with a PropertyPath made from the primary component, its scope
        // and parsed path; only the first component is used even when several are edited.
        targetProperties = key.targets.stream()
                .map(target -> Pair.of(target, new PropertyPath(
                        symbolicPath,
                        target.scope,
                        JsonPath.parse(target.path)
                ))).toList();
    }

    protected String getTargetPropertyDescription() {
        if (targetProperties.size() == 1) {
            // Yields e.g. "Button.props.text" for one property, or "[2 components].[3 props]" for
            // several.
            return getTargetComponentsDescription() + "." + targetProperties.get(0).getLeft();
        }
        return getTargetComponentsDescription() + "." +
                String.format("[%d props]", targetProperties.size());
    }

    public List<Pair<PropertyKey, PropertyPath>> getTargetProperties() {
        return targetProperties;
    }
}
