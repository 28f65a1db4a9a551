/*
 * Reads a JSON document of component definitions into a map keyed by each definition's "id",
 * together with the document's optional "hash" string. parse decodes the stream as UTF-8, requires
 * the top level to be an object, and returns the map and hash in a JsonDefParseResult.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DefaultPropJsonFileParser {

    /**
     * A non-static inner class, so each result keeps a reference to its parser; the one-argument
     * constructor sets hash to "".
     */
    public class JsonDefParseResult{
        public final Map<String,JsonObject> components;
        public final String hash;

        public JsonDefParseResult(Map<String,JsonObject> components) {
            this.components = components;
            this.hash = "";
        }
        public JsonDefParseResult(Map<String,JsonObject> components,String hash) {
            this.components = components;
            this.hash = hash;
        }
    }

    public JsonDefParseResult parse(InputStream jsonStream){
        Map<String,JsonObject> componentJsonMap = new HashMap<>(32);

        JsonObject object = new JsonParser().parse(
            new InputStreamReader(jsonStream, StandardCharsets.UTF_8)).getAsJsonObject();

        String hash = "";
        // A missing or non-primitive hash stays empty; a numeric hash comes back as its text.
        if (object.has("hash") && object.get("hash").isJsonPrimitive()) {
            hash = object.get("hash").getAsString();
        }

        if (object.has("components") && object.get("components").isJsonArray()) {
            JsonArray components = object.get("components").getAsJsonArray();

            // Every element must be an object with an id. A later definition with the same id
            // replaces the earlier one in the map.
            components.forEach(compElem -> {
                JsonObject compDef = compElem.getAsJsonObject();
                if (!compDef.has("id")) {
                    throw new IllegalArgumentException("Component missing \"id\": " + compDef.toString());
                }
                componentJsonMap.put(compDef.get("id").getAsString(), compDef);
            });
        }

        return new JsonDefParseResult(componentJsonMap,hash);
    }
}
