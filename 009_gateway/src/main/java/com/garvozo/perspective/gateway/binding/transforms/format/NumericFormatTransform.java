/*
 * Formats values as numbers. coerce converts the input with TypeUtilities.toNumber, and
 * createFormat maps the "formatValue" string either to one of the numeric modes or to a decimal
 * pattern, using the locale resolved by the base class.
 */
package com.garvozo.perspective.gateway.binding.transforms.format;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.FormatTransformNumericMode;
import com.garvozo.perspective.gateway.api.BindingContext;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class NumericFormatTransform extends AbstractFormatTransform {


    NumericFormatTransform(
        @Nonnull BindingContext bindingContext,
        @Nullable Locale locale,
        @Nonnull JsonElement outputFormatValue
    ) {
        super(bindingContext, locale, outputFormatValue);
    }

    @Override
    protected Object coerce(Object o) throws ClassCastException {
        return TypeUtilities.toNumber(o);
    }

    @Override
    protected NumberFormat createFormat(@Nonnull JsonElement value) throws ConfigurationException {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            // Upper-cased before the mode check so mode names match case-insensitively. The
            // pattern is upper-cased only outside its quotes, so an exponent marker may be given
            // in either case while quoted literal text keeps its case.
            String pattern = value.getAsString();
            // The fully upper-cased copy is used only for the mode check, so "currency" or
            // "Percent" selects a mode.
            String string = pattern.toUpperCase();
            // The limit of -1 keeps trailing empty parts, so a pattern ending in a quote keeps
            // that quote when joined back. Even indexes lie outside quotes: "#.##e0 'kg'" splits
            // into "#.##e0 ", "kg" and "", and joins back as "#.##E0 'kg'".
            String[] parts = pattern.split("'", -1);
            for (int i = 0; i < parts.length; i += 2) {
                parts[i] = parts[i].toUpperCase();
            }
            pattern = String.join("'", parts);

            if (FormatTransformNumericMode.isMode(string)) {
                FormatTransformNumericMode mode = FormatTransformNumericMode.valueOf(string);
                switch (mode) {
                    case CURRENCY:
                        return FormatUtil.getCurrencyInstance(locale);
                    case INTEGER:
                        return FormatUtil.getIntegerInstance(locale);
                    case NUMBER:
                        return FormatUtil.getNumberInstance(locale);
                    case PERCENT:
                        return FormatUtil.getPercentInstance(locale);
                    default:
                        throw new ConfigurationException("Unknown numeric mode:" + mode);
                }
            } else {
                try {
                    // Anything that is not a mode name is treated as a decimal pattern; a rejected
                    // pattern becomes a ConfigurationException, which the base class turns into a
                    // formatter that returns error quality.
                    return FormatUtil.getDecimalFormat(pattern, locale);
                } catch (Exception ex) {
                    throw new ConfigurationException(String.format("Invalid format pattern: \"%s\"", pattern), ex);
                }
            }
        } else {
            throw new ConfigurationException("Format transform config invalid, expected 'formatValue to be a string.");
        }

    }


}
