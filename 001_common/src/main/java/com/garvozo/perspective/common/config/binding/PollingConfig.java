/*
 * Holds whether a binding polls and the text of its rate expression, parsed from an optional JSON
 * object.
 */
package com.garvozo.perspective.common.config.binding;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;

import javax.annotation.Nullable;

public class PollingConfig {


    public final boolean enabled;
    public final String expression;

    public PollingConfig(boolean enabled, String expression) {
        this.enabled = enabled;
        this.expression = expression;
    }

    public static PollingConfig fromJson(@Nullable JsonObject jsonObject) throws ConfigurationException {
        // A null object means polling was not configured: validation is skipped, and the result is
        // disabled with rate "30".
        if (jsonObject != null) {
            ConfigCondition.ofObject(jsonObject)
                .optionalBoolean("enabled")
                .optionalOneOf("rate", JsonType.NUMBER, JsonType.STRING);
        }
        return new PollingConfig(
            JsonUtilities.readBoolean(jsonObject, "enabled", false),
            JsonUtilities.readString(jsonObject, "rate", "30")
        );
    }

    /**
     * Returns null whenever polling is disabled, so a config with enabled false and rate "10"
     * still gives null here.
     */
    @Nullable
    public String getRateExpression() {
        return enabled ? expression : null;
    }

}
