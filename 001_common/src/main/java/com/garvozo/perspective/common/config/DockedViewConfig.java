/*
 * Holds the settings of one docked view: which view to show, its parameters, its size, and the
 * enum-valued display, anchoring, content and handle modes. The public constructor fills every
 * field with a default, and equals compares all twelve fields. The nested adapter extends a
 * reflective deserializer; its override is given the JSON and the target instance, and translates
 * a legacy hideHandle string into a DockHandle value.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.perspective.common.ReflectiveDeserializer;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DockedViewConfig {
    private String viewPath;
    private String id;
    private JsonObject viewParams;
    private int size;
    private boolean resizable;
    private String iconUrl;
    private boolean modal;
    private DockShow show;
    private DockAnchor anchor;
    private DockContent content;
    private int autoBreakpoint;
    private DockHandle handle;

    /**
     * Builds the same defaults as the public constructor with an empty view path; it is private,
     * so outside code must pass a path.
     */
    private DockedViewConfig() {
        this("");
    }

    /**
     * Each field gets a non-null default, so two configs built here with the same path compare
     * equal until a setter changes one of them.
     */
    public DockedViewConfig(String viewPath) {
        this.setViewPath(viewPath);
        this.setId("");
        this.setViewParams(new JsonObject());
        // Size defaults to 150; neither this setter nor the others check range, so zero or
        // negative values are stored as given.
        setSize(150);
        this.setResizable(false);
        this.setIconUrl("");
        this.setModal(false);

        this.setShow(DockShow.visible);
        this.setAnchor(DockAnchor.fixed);
        this.setContent(DockContent.push);
        setAutoBreakpoint(0x1E0); //480
        // Handle defaults to hide, the same value the adapter maps from a legacy "always".
        this.setHandle(DockHandle.hide);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut; after that, EqualsBuilder compares the ints and booleans by value and
        // the objects, viewParams included, with their own equals.
        if (this == obj) return true;
        if (obj instanceof DockedViewConfig) {
            DockedViewConfig that = (DockedViewConfig) obj;
            return new EqualsBuilder()
                .append(this.getViewPath(), that.getViewPath())
                .append(this.getId(), that.getId())
                .append(this.getViewParams(), that.getViewParams())
                .append(this.getSize(), that.getSize())
                .append(this.getIconUrl(), that.getIconUrl())
                .append(this.isModal(), that.isModal())
                .append(this.getShow(), that.getShow())
                .append(this.getAnchor(), that.getAnchor())
                .append(this.getContent(), that.getContent())
                .append(this.isResizable(), that.isResizable())
                .append(this.getAutoBreakpoint(), that.getAutoBreakpoint())
                .append(this.getHandle(), that.getHandle())
                .isEquals();
        }
        return false;
    }

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored JsonObject itself, so changes made through it alter this config.
     */
    public JsonObject getViewParams() {
        return viewParams;
    }

    public void setViewParams(JsonObject viewParams) {
        this.viewParams = viewParams;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public DockShow getShow() {
        return show;
    }

    public void setShow(DockShow show) {
        this.show = show;
    }

    public DockAnchor getAnchor() {
        return anchor;
    }

    public void setAnchor(DockAnchor anchor) {
        this.anchor = anchor;
    }

    public DockContent getContent() {
        return content;
    }

    public void setContent(DockContent content) {
        this.content = content;
    }

    public int getAutoBreakpoint() {
        return autoBreakpoint;
    }

    public void setAutoBreakpoint(int autoBreakpoint) {
        this.autoBreakpoint = autoBreakpoint;
    }

    public DockHandle getHandle() {
        return handle;
    }

    public void setHandle(DockHandle handle) {
        this.handle = handle;
    }

    /**
     * Passes DockedViewConfig.class to the reflective base class; the override below only adds the
     * legacy handle mapping.
     */
    public static class GsonAdapter extends ReflectiveDeserializer<DockedViewConfig> {
        public GsonAdapter() {
            super(DockedViewConfig.class);
        }

        // maps the older "hideHandle" setting onto the handle property
        @Override
        public void deserialize(JsonElement json, DockedViewConfig viewConfig, JsonDeserializationContext context)
            throws JsonParseException {
            // Non-object JSON and objects without hideHandle leave the handle as it already is.
            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();
                if (obj.has("hideHandle")) {
                    String hideHandle = obj.get("hideHandle").getAsString();
                    // The three checks are separate ifs but test distinct strings, so at most one
                    // fires: "always" becomes hide, "never" show, "inactive" autoHide, and any
                    // other text changes nothing.
                    if ("always".equals(hideHandle)) {
                        viewConfig.setHandle(DockHandle.hide);
                    }
                    if ("never".equals(hideHandle)) {
                        viewConfig.setHandle(DockHandle.show);
                    }
                    if ("inactive".equals(hideHandle)) {
                        viewConfig.setHandle(DockHandle.autoHide);
                    }
                }
            }
        }
    }
}
