/*
 * Defines a property category with the id "perspective" and a title looked up by its bundle key.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.designer.propertyeditor.CategoryPanel;

public class PerspectiveCategory extends CategoryPanel {
    @Override
    public String getCategory() {
        return "perspective";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.Category.Title";
    }
}
