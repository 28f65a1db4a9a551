/*
 * Wraps a type tag and a JSON payload in one object, turns it into a JSON string with the module's
 * Gson, and offers that string as the content of a drag.
 */
package com.garvozo.perspective.designer.model;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.PerspectiveModule;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * An object that goes into a {@link Transferable} when data is dragged.
 */
public class DropObject {

    public static String PALETTE_ITEM = "palette-item";

    public final String type;
    public final JsonElement payload;

    public DropObject(String type, JsonElement payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * Gson writes the two fields as one JSON object, and StringSelection offers it as plain text,
     * so a drop target must parse the text back to read the type and payload.
     */
    public static Transferable createTransferable(String type, JsonElement element) {

        Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

        String string = gson.toJson(new DropObject(type, element));

        return new StringSelection(string);
    }
}
