/*
 * Produces the JSON for a WebAuthUser by letting the inherited adapter build the object, then
 * replacing its "timestamp" member with a tagged object of the form {"$": ["ts"], "$ts": millis},
 * where millis is the epoch milliseconds from Date.getTime().
 */
package com.garvozo.perspective.common.auth;

import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Date;

import javax.annotation.Nonnull;

public class DollarQualifiedWebAuthUserGsonAdapter extends WebAuthUser.GsonAdapter {

    @Nonnull
    @Override
    public JsonObject serialize(WebAuthUser webAuthUser, Type type, JsonSerializationContext jsonSerializationContext) {
        Date timestamp = webAuthUser.getTimestamp();
        //create $: array of single element 'ts'
        JsonArray jsonArray = new JsonArray();
        jsonArray.add("ts");

        //Move 'timestamp' into object of { $: ['ts'], $ts: <long value> }
        JsonObject dollarQualifiedTimestamp = new JsonObject();

        dollarQualifiedTimestamp.add("$", jsonArray);
        dollarQualifiedTimestamp.addProperty("$ts", timestamp.getTime());

        // The parent serialization must run first so that the tagged timestamp added next
        // overwrites the plain value written under the same key.
        JsonObject jsonObject = super.serialize(webAuthUser, type, jsonSerializationContext);

        jsonObject.add("timestamp", dollarQualifiedTimestamp);

        return jsonObject;
    }
}
