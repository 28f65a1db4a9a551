/*
 * Describes one binding that is made when a tag is dropped onto a component: the tag property to
 * read, the component property path to bind, and whether the binding also writes back.
 * TagDropConfig keeps a list of these for each component id, and createBinding turns one into a
 * BindingConfig for a given tag path.
 */
package com.garvozo.perspective.common.config.tagdrop;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.constants.TagBindingConstants;

public class DropBindingConfig {
    public String tagProperty;
    public String propertyPath;
    public boolean bidirectional;
    /**
     * The project setting for a bidirectional binding's "coalesce" option, kept with the binding.
     */
    public boolean coalesce;

    /**
     * Leaves both strings null and both flags false until the fields are assigned.
     */
    public DropBindingConfig() {
    }

    public DropBindingConfig(String tagProperty, String propertyPath, boolean bidirectional) {
        this.tagProperty = tagProperty;
        this.propertyPath = propertyPath;
        this.bidirectional = bidirectional;
    }

    public DropBindingConfig(String tagProperty, String propertyPath, boolean bidirectional, boolean coalesce) {
        this(tagProperty, propertyPath, bidirectional);
        this.coalesce = coalesce;
    }

    /**
     * The BindingConfig is built from the tag path, tagProperty and the bidirectional flag, passed
     * to makeTagBinding.
     */
    public BindingConfig createBinding(TagPath tagPath) {
        return TagBindingConstants.makeTagBinding(tagPath, tagProperty, bidirectional);
    }
}
