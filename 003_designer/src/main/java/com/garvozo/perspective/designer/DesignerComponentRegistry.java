/*
 * Builds designer-side component descriptors from JSON component definitions, attaching lookups
 * for each component's icon and thumbnail. buildDescriptor passes the definition, the version hash
 * and two method references to ComponentDescriptorImpl.fromJson. Icons resolve from the last
 * dot-separated segment of the id and fall back to a shared placeholder, while thumbnails prefer a
 * non-empty variant id.
 */
package com.garvozo.perspective.designer;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentDescriptorImpl;
import com.garvozo.perspective.common.api.ComponentRegistry;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DesignerComponentRegistry extends ComponentRegistry {

    /**
     * Shared fallback returned for every component whose SVG file is not found.
     */
    private static final InteractiveSvgIcon PLACEHOLDER =
            InteractiveSvgIcon.createIcon("/images/components/component-placeholder.svg");

    @Override
    protected ComponentDescriptor buildDescriptor(
            @NonNull JsonObject compDef,
            @Nullable String versionHash
    ) {
        return ComponentDescriptorImpl
                .fromJson(
                        compDef,
                        "com.garvozo.perspective",
                        this::findComponentIcon,
                        this::findComponentThumbnail,
                        versionHash
                )
                .build();
    }

    private Icon findComponentIcon(String componentId) {
        // Only the text after the last dot is used, so id "x.y.gauge" maps to
        // "/images/components/gauge.svg".
        var iconPath = "/images/components/" + StringUtils.substringAfterLast(componentId, ".") + ".svg";
        if (InteractiveSvgIcon.isValidFile(iconPath)) {
            return InteractiveSvgIcon.createIcon(iconPath);
        }

        return PLACEHOLDER;
    }

    private BufferedImage findComponentThumbnail(String componentId, String variantId) {

        // An empty variant id falls back to the id's last segment: ("x.y.table", "") gives
        // thumbnails/table.png, while variant "tableDark" gives thumbnails/tableDark.png.
        var imagePath = "/images/components/thumbnails/" +
            (variantId.isEmpty()
                ? StringUtils.substringAfterLast(componentId, ".")
                : variantId
            ) +
            ".png";

        var url = DesignerComponentRegistry.class.getResource(imagePath);
        return fetchImage(url);
    }
}
