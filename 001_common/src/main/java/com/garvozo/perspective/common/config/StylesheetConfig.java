/*
 * Holds a project's stylesheet text as a mutable string and builds it from a project resource,
 * reading the named CSS file only when the resource sits at the stylesheet type's root path.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class StylesheetConfig {

    public static final String INITIAL_CONTENTS = """
        /* Direct stylesheet authoring is an advanced feature. Knowledge of CSS required.*/
        
        """;

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
        "com.garvozo.perspective",
        "stylesheet"
    );

    public static final ResourcePath RESOURCE_PATH = RESOURCE_TYPE.rootPath();
    public static final String RESOURCE_FILENAME = "stylesheet.css";

    private String stylesheet;

    public StylesheetConfig(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    public String getStylesheet() {
        return stylesheet;
    }

    public void setStylesheet(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    public static StylesheetConfig fromProjectResource(Resource resource) {
        ResourcePath resourcePath = resource.getResourcePath();
        // Resources at any other path are not read, so a mismatched path yields an empty
        // stylesheet rather than an error.
        if (resourcePath.equals(RESOURCE_PATH)) {
            // A missing file becomes null here and falls through to the empty default.
            ImmutableBytes bytes = resource.getData(RESOURCE_FILENAME).orElse(null);
            if (bytes != null) {
                return new StylesheetConfig(bytes.getBytesAsString());
            }
        }

        // The fallback is an empty string, not INITIAL_CONTENTS.
        return new StylesheetConfig("");
    }
}
