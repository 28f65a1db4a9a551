/*
 * Chooses and builds a numeric or date-time format transform from JSON config. "formatType" names
 * the kind without regard to case, "formatValue" is passed on unchanged for the subclass to
 * interpret, and an optional "locale" tag fixes the locale.
 */
package com.garvozo.perspective.gateway.binding.transforms.format;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.FormatTransformType;
import com.garvozo.perspective.common.config.constants.FormatTransformConstants;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.TransformFactory;

import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class FormatTransformFactory implements TransformFactory, FormatTransformConstants {
    @Override
    public AbstractFormatTransform create(BindingContext context, JsonObject config) throws ConfigurationException {

        try {
            FormatTransformType type = FormatTransformType.valueOf(
                StringUtils.upperCase(config.get("formatType").getAsString())
            );
            JsonElement outputFormatValue = config.get("formatValue");
            // When "locale" is absent the transform receives null and follows the session's locale
            // property from startup on.
            Locale locale = (config.has("locale")) ? Locale.forLanguageTag(config.get("locale").getAsString()) : null;

            switch (type) {
                case NUMERIC:
                    return new NumericFormatTransform(context,  locale, outputFormatValue);
                case DATETIME:
                    return new DateTimeFormatTransform(
                        context,
                        locale,
                        outputFormatValue,
                        config.has("timezone")
                            ? TimeZone.getTimeZone(config.getAsJsonPrimitive("timezone").getAsString())
                            : null
                    );
                default:
                    throw new ConfigurationException(String.format("Unknown FormatTransformType '%s'",
                        Objects.toString(type)));
            }
        } catch (Exception e) {
            // Every failure is wrapped in this one ConfigurationException, including an unknown
            // "formatType" name rejected by valueOf and the unknown-type error above.
            throw new ConfigurationException("Problem creating new Format Transform", e);
        }
    }
}
