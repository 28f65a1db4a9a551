package com.garvozo.perspective.common.messages.property;

/**
 * This class is used to transfer info to the Gateway when objects in the Drawing Canvas have their state changed.
 */
public class ApplyDrawingChange {


    /**
     * Index path of the drawing component whose state changed, paired with its new value as a JSON
     * string.
     */
    public final String componentIndexPath;
    public final String valueAsJson;

    public ApplyDrawingChange(String componentIndexPath, String valueAsJson) {
        this.componentIndexPath = componentIndexPath;
        this.valueAsJson = valueAsJson;
    }
}
