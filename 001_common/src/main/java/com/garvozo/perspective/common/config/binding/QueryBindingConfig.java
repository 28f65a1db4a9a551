/*
 * Validates a query binding's JSON config and reads it into a value object with public fields. The
 * fields read are the query path, return format (default auto), designer limit flag (default
 * true), value cache flag, polling settings and string parameters. The shape is checked before any
 * value is read.
 */
package com.garvozo.perspective.common.config.binding;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class QueryBindingConfig {
    public final String queryPath;
    public final QueryReturnFormat returnFormat;
    public final boolean designerUseLimit;
    public final boolean enableValueCache;
    public final PollingConfig polling;
    public final Map<String, String> parameters;

    public static QueryBindingConfig fromJson(JsonObject object) throws ConfigurationException {
        ConfigCondition.ofObject(object)
            .requireNonBlankString("queryPath")
            .optionalEnum("returnFormat", QueryReturnFormat.class)
            .optionalObject("polling")
            .optionalBoolean("enableValueCache")
            .optionalBoolean("bypassCache")
            .optionalBoolean("designerUseLimit");

        String queryPath = JsonUtilities.readString(object, "queryPath", "");

        // valueOf is case-sensitive, and optionalEnum has already checked the value; a missing
        // returnFormat means auto.
        QueryReturnFormat returnFormat = JsonUtilities.read(object, "returnFormat")
            .map(e -> QueryReturnFormat.valueOf(e.getAsJsonPrimitive().getAsString()))
            .orElse(QueryReturnFormat.auto);
        boolean designerUseLimit = JsonUtilities.readBoolean(object, "designerUseLimit", true);

        boolean enableValueCache = readEnableValueCacheSetting(object);

        PollingConfig polling = PollingConfig.fromJson(
            JsonUtilities.readObject(object, "polling").orElse(null)
        );

        Map<String, String> parameters = new HashMap<>();
        // Each parameter value must be a non-blank string, and the first one that fails stops the
        // whole parse; values are keyed by parameter name.
        if (object.has("parameters")) {
            JsonObject paramObject = object.get("parameters").getAsJsonObject();

            for (String paramName : paramObject.keySet()) {
                ConfigCondition.ofObject(paramObject)
                    .requireNonBlankString(paramName);
                parameters.put(paramName, JsonUtilities.readString(paramObject, paramName, ""));
            }
        }

        // The constructor's argument order differs from the field order, so arguments must follow
        // its parameter list.
        return new QueryBindingConfig(queryPath, parameters, returnFormat, polling, designerUseLimit, enableValueCache);
    }

    /**
     * enableValueCache takes priority over bypassCache, and bypassCache is inverted. For example,
     * {"bypassCache": true} gives false, while {"enableValueCache": true, "bypassCache": true}
     * gives true. Null or neither key gives true.
     */
    public static boolean readEnableValueCacheSetting(@Nullable JsonObject object) {
        boolean enableValueCache = true;
        if (object != null && object.has("enableValueCache")) {
            enableValueCache = JsonUtilities.readBoolean(object, "enableValueCache", true);
        } else if (object != null && object.has("bypassCache")) {
            enableValueCache = !JsonUtilities.readBoolean(object, "bypassCache", false);
        }
        return enableValueCache;
    }

    public QueryBindingConfig(
        String queryPath,
        Map<String, String> parameters,
        QueryReturnFormat returnFormat,
        PollingConfig polling,
        boolean designerUseLimit,
        boolean enableValueCache
    ) {
        this.queryPath = queryPath;
        this.returnFormat = returnFormat;
        this.designerUseLimit = designerUseLimit;
        this.enableValueCache = enableValueCache;
        this.polling = polling;
        this.parameters = parameters;
    }
}
