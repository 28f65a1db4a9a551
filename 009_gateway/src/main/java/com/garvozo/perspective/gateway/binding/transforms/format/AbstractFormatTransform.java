/*
 * Turns binding values into locale-formatted text for the numeric and date-time subclasses.
 * startup resolves the locale, either the one fixed in config or the session's "locale" property
 * with a subscription to its changes, and then builds formatter from the subclass's createFormat
 * and coerce. A locale change rebuilds formatter and asks the binding context to reprocess.
 * startup, shutdown, the change callback and each transform call are synchronized on the instance,
 * so they never interleave.
 */
package com.garvozo.perspective.gateway.binding.transforms.format;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.transforms.AbstractSynchronousTransform;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.text.Format;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class AbstractFormatTransform extends AbstractSynchronousTransform {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "transform.AbstractFormat");
    private static final String LOCALE_PATH = "locale";
    final BindingContext bindingContext;
    /**
     * Locale fixed by configuration; null means the session's "locale" property is followed
     * instead.
     */
    private final Locale staticLocale;
    /**
     * Locale in effect, which subclasses' createFormat reads while formatter is being built; null
     * before startup and after shutdown.
     */
    Locale locale;
    /**
     * Null until startup and after shutdown, so transform calls depend on startup having run.
     */
    Function<QualifiedValue, QualifiedValue> formatter;
    final JsonElement outputFormatValue;
    private PropertyTree.Subscription localeSubscription;

    AbstractFormatTransform(
        @Nonnull BindingContext bindingContext,
        @Nullable Locale locale,
        @Nonnull JsonElement outputFormatValue
    ) {
        staticLocale = locale;
        this.bindingContext = bindingContext;
        this.outputFormatValue = outputFormatValue;
    }


    /**
     * Implemented by subclasses to create the actual {@link Format} that will accept
     * the coerced value.
     *
     * @param value content of the "formatValue" key of the transform configuration.
     *
     * @return {@link Format}
     */
    protected abstract Format createFormat(@Nonnull JsonElement value) throws ConfigurationException;

    /**
     * Implemented by subclasses to convert the Objects value to something useable
     * by the {@link Format} instance.
     *
     * @param o The {@link Object} value from a {@link QualifiedValue}.
     */
    protected abstract Object coerce(Object o) throws ClassCastException;

    // Creates a function which formats a QualifiedValue. Coercion and formatting failures, as well as an
    // invalid format configuration, yield a null value with an error quality instead of throwing.
    protected Function<QualifiedValue, QualifiedValue> createQualitySafeFormatter(JsonElement value) {
        try {
            // createFormat runs once per formatter build, so the locale current at that moment
            // stays in this Format until the next rebuild.
            Format f = createFormat(value);

            return qv -> {
                Object coerced;
                try {
                    coerced = coerce(qv.getValue());
                } catch (ClassCastException castException) {
                    return new BasicQualifiedValue(
                        null,
                        QualityCode.Error_TypeConversion.derive(castException.getMessage())
                    );
                }

                try {
                    // On success the input's quality is kept: a good-quality 3.5 becomes its
                    // formatted text with that same quality.
                    return new BasicQualifiedValue(f.format(coerced), qv.getQuality());
                } catch (Exception formatException) {
                    return new BasicQualifiedValue(
                        null, QualityCode.Error_Formatting.derive(formatException.getMessage())
                    );
                }
            };
        } catch (ConfigurationException e) {
            return qv -> new BasicQualifiedValue(null, QualityCode.Error_Formatting.derive(e.getMessage()));
        }
    }

    private static Locale getFallbackLocale() {
        Locale fallback = Locale.getDefault();
        log.warnf("Locale is unavailable from the session. Falling back to system default '%s'",
            fallback.toLanguageTag());
        return fallback;
    }

    private static Locale toLocale(QualifiedValue qv) {
        try {
            // A null holder or a null value falls back to the default locale with a warning;
            // otherwise the value's text is read as a language tag, so "de-DE" gives German for
            // Germany.
            return Optional.ofNullable(qv)
                .map(QualifiedValue::getValue)
                .map(Objects::toString)
                .map(Locale::forLanguageTag)
                .orElseGet(AbstractFormatTransform::getFallbackLocale);
        } catch (Exception e) {
            Locale defaultLocale = Locale.getDefault();
            log.warnf("Unable to convert Qualified Value to Locale. Falling back to system default '%s'",
                defaultLocale.toLanguageTag(), e);
            return defaultLocale;
        }
    }


    private synchronized void onLocaleUpdated(PropertyTreeChangeEvent event) {
        // A change event without a value is treated as a missing locale and falls back to the
        // system default.
        locale = Optional.ofNullable(event.readValue())
            .map(AbstractFormatTransform::toLocale)
            .orElseGet(AbstractFormatTransform::getFallbackLocale);

        // The formatter is rebuilt because the old Format keeps the locale it was created with;
        // the reprocessing call then republishes the value with the new formatting.
        formatter = createQualitySafeFormatter(outputFormatValue);

        bindingContext.processPublishedValue();
    }

    @Override
    public synchronized void startup() {
        if (staticLocale == null) {

            Optional<PropertyTree> propertyTree = Optional.ofNullable(bindingContext.getSession()
                .getPropertyTreeOf(PropertyType.props));

            // read returns an Optional here, so mapping yields an Optional of an Optional, which
            // flatMap with identity flattens; with no props tree or no readable locale the system
            // default is used.
            locale = propertyTree
                .map(pt -> pt.read(LOCALE_PATH).map(AbstractFormatTransform::toLocale))
                .flatMap(Function.identity())
                .orElseGet(AbstractFormatTransform::getFallbackLocale);


            // Without a props tree nothing is subscribed, so the locale stays at the fallback
            // until the next startup.
            localeSubscription = propertyTree
                .map(pt -> pt.subscribe(LOCALE_PATH, Origin.ANY, this::onLocaleUpdated))
                .orElse(null);
        } else {
            locale = staticLocale;
        }

        // Built last, after locale is set, because createFormat reads it; subclasses set any extra
        // state of their own before calling this method.
        formatter = createQualitySafeFormatter(outputFormatValue);
    }

    @Override
    public synchronized void shutdown() {
        if (formatter != null) {
            formatter = null;
        }

        if (localeSubscription != null) {
            // Unsubscribing stops onLocaleUpdated from rebuilding formatter after shutdown;
            // startup can later set everything up again.
            localeSubscription.unsubscribe();
            localeSubscription = null;
        }

        if (locale != null) {
            locale = null;
        }
    }

    @Override
    protected synchronized QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue input) {
        return formatter.apply(input);
    }
}
