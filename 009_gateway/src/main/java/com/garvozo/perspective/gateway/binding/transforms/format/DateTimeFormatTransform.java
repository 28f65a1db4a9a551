/*
 * Formats values as dates and times, adding a time zone to the locale handling of
 * AbstractFormatTransform. The zone is either fixed by config or taken from the session's
 * "timeZoneId" property. A subscription to that property rebuilds the formatter and asks the
 * binding context to reprocess when it changes. createFormat accepts either a SimpleDateFormat
 * pattern string or an object naming date and/or time lengths, and applies the current locale and
 * zone. startup sets the zone before calling the base startup, because that call builds the
 * formatter through createFormat.
 */
package com.garvozo.perspective.gateway.binding.transforms.format;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.binding.DatetimeLength;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

class DateTimeFormatTransform extends AbstractFormatTransform {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "transform.DateTimeFormat");
    private static final String TIME_ZONE_ID = "timeZoneId";

    /**
     * Zone fixed by config; null means the session property is followed.
     */
    private final TimeZone staticTimeZone;
    /**
     * Zone in effect when createFormat runs; null before startup and after shutdown.
     */
    private TimeZone timeZone;
    private PropertyTree.Subscription timeZoneSubscription;

    DateTimeFormatTransform(
        @Nonnull BindingContext bindingContext,
        @Nullable Locale locale,
        @Nonnull JsonElement outputFormatValue,
        @Nullable TimeZone timeZone
    ) {
        super(bindingContext, locale, outputFormatValue);
        staticTimeZone = timeZone;
    }


    private static TimeZone getFallbackTimeZone() {
        TimeZone fallback = TimeZone.getDefault();
        log.warnf("TimeZone is unavailable from the session. Falling back to system default '%s'",
            fallback.getDisplayName());
        return fallback;
    }

    private static TimeZone toTimeZone(QualifiedValue qv) {
        try {
            // A null holder or value falls back to the default zone with a warning. Otherwise the
            // text goes to TimeZone.getTimeZone, which gives GMT for an ID it does not recognize:
            // "America/Chicago" gives that zone, but a mistyped ID silently gives GMT.
            return Optional.ofNullable(qv)
                .map(QualifiedValue::getValue)
                .map(Objects::toString)
                .map(TimeZone::getTimeZone)
                .orElseGet(DateTimeFormatTransform::getFallbackTimeZone);
        } catch (Exception e) {
            TimeZone fallback = TimeZone.getDefault();
            log.warnf("Exception thrown trying to determine the TimeZone. Falling back to system default '%s'",
                fallback.getDisplayName(), e);
            return fallback;
        }
    }


    private synchronized void onTimeZoneUpdated(PropertyTreeChangeEvent event) {
        // An event without a value falls back to the system default zone.
        timeZone = Optional.ofNullable(event.readValue())
            .map(DateTimeFormatTransform::toTimeZone)
            .orElseGet(DateTimeFormatTransform::getFallbackTimeZone);

        // The old Format received the previous zone through setTimeZone, so it is rebuilt before
        // the binding is reprocessed.
        formatter = createQualitySafeFormatter(outputFormatValue);
        bindingContext.processPublishedValue();
    }


    @Override
    public synchronized void startup() {
        if (staticTimeZone == null) {
            Optional<PropertyTree> propertyTree = Optional.ofNullable(bindingContext.getSession()
                .getPropertyTreeOf(PropertyType.props));

            // With no props tree, or no readable "timeZoneId" value, the system default zone is
            // used.
            timeZone = propertyTree
                .map(pt -> pt.read(TIME_ZONE_ID).map(DateTimeFormatTransform::toTimeZone))
                .flatMap(Function.identity())
                .orElseGet(DateTimeFormatTransform::getFallbackTimeZone);


            timeZoneSubscription = propertyTree
                .map(pt -> pt.subscribe(TIME_ZONE_ID, Origin.ANY, this::onTimeZoneUpdated))
                .orElse(null);
        } else {
            timeZone = staticTimeZone;
        }

        super.startup();
    }

    @Override
    public synchronized void shutdown() {
        // The base shutdown first clears the formatter and the locale subscription; then the zone
        // subscription is dropped so onTimeZoneUpdated no longer rebuilds anything.
        super.shutdown();

        if (timeZoneSubscription != null) {
            timeZoneSubscription.unsubscribe();
            timeZoneSubscription = null;
        }

        if (timeZone != null) {
            timeZone = null;
        }
    }

    @Override
    protected Object coerce(Object o) throws ClassCastException {
        // A ClassCastException from this conversion becomes a null value with type-conversion
        // error quality in the base formatter.
        return TypeUtilities.toDate(o);
    }

    @Override
    protected DateFormat createFormat(@Nonnull JsonElement value) throws ConfigurationException {

        DateFormat ret;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            try {
                // A string is taken as a SimpleDateFormat pattern, for example "yyyy-MM-dd HH:mm",
                // in the current locale; an illegal pattern becomes a ConfigurationException.
                ret = new SimpleDateFormat(value.getAsString(), locale);
            } catch (Exception e) {
                throw new ConfigurationException("Format transform invalid date pattern: " + e.getMessage());
            }

        } else if (value.isJsonObject()) {
            JsonObject jsonObject = value.getAsJsonObject();

            try {
                // Length names are upper-cased, so "short" and "SHORT" both match. The constant's
                // position in DatetimeLength is passed directly as the DateFormat style number, so
                // reordering that enum changes the style chosen.
                if (jsonObject.has("date") && jsonObject.has("time")) {

                    ret = DateFormat.getDateTimeInstance(
                        DatetimeLength.valueOf(StringUtils.upperCase(jsonObject.get("date").getAsString())).ordinal(),
                        DatetimeLength.valueOf(StringUtils.upperCase(jsonObject.get("time").getAsString())).ordinal(),
                        locale
                    );


                } else if (jsonObject.has("date")) {
                    ret = DateFormat.getDateInstance(
                        DatetimeLength.valueOf(StringUtils.upperCase(jsonObject.get("date").getAsString())).ordinal(),
                        locale
                    );
                } else if (jsonObject.has("time")) {
                    ret = DateFormat.getTimeInstance(
                        DatetimeLength.valueOf(StringUtils.upperCase(jsonObject.get("time").getAsString())).ordinal(),
                        locale
                    );
                } else {
                    throw new ConfigurationException(
                        "Format transform config invalid: 'date' and/or 'time' required but not found."
                    );
                }
            } catch (Exception e) {
                // Every failure in the object branch ends here with this one message, including
                // the missing-keys error just above and an unknown length name.
                throw new ConfigurationException(
                    "Format transform config invalid: 'date' and/or 'time' missing or illegal."
                );
            }
        } else {
            throw new ConfigurationException(
                "Format transform config invalid. Expected 'formatValue' to be a string or object"
            );
        }

        // Each Format gets the zone current at build time; a later zone change takes effect only
        // through a rebuild.
        ret.setTimeZone(timeZone);
        return ret;
    }
}
