/*
 * Adapts the gateway translate expression function to a Perspective session. The session's locale
 * is the default, a locale given as an argument must parse, and a session locale change makes the
 * expression update. connect subscribes to LocaleChangeEvent through the session's event manager,
 * and disconnect cancels that subscription, so the subscription is only released if disconnect
 * follows connect.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.session.InternalSession;

import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Optional;

public class TranslationFunction extends GatewayFunctionFactory.TranslateFunction {

    private final BindingContext bindingContext;

    /**
     * Stays null until connect runs, and is held so that disconnect can unsubscribe.
     */
    private EventManager.Subscription localeChangeSubscription;

    /**
     * Starts with a null translation package; copy instead passes on the package the original
     * holds.
     */
    TranslationFunction(BindingContext bindingContext) {
        this(bindingContext, null);
    }

    private TranslationFunction(BindingContext bindingContext, TranslationPackage loadedPackage) {
        super(loadedPackage);
        this.bindingContext = bindingContext;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        // The superclass connect runs first, so the listener is in place before any locale event
        // can call onLocaleChange.
        localeChangeSubscription = bindingContext.getSession().getEventManager().subscribe(LocaleChangeEvent.class, this::onLocaleChange);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The subscription is null if connect never ran, so unsubscribe is called only when one
        // exists.
        Optional.ofNullable(localeChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }

    @Override
    protected Locale parseProvidedLocale(Object localeValue) throws Exception {
        String localeString = TypeUtilities.toString(localeValue);

        // When LocaleUtils returns no locale, this throws IllformedLocaleException rather than
        // falling back, and the message quotes the converted string.
        return LocaleUtils.parseLocale(localeString).orElseThrow(() ->
            new IllformedLocaleException(String.format("'%s' is not a valid locale definition", localeString))
        );
    }

    @Override
    protected Locale getDefaultLocale() {
        // The cast assumes the binding's session is an InternalSession; any other session type
        // throws ClassCastException here.
        return ((InternalSession) bindingContext.getSession()).getLocale();
    }

    /**
     * Does nothing while il is null; the event itself is not read.
     */
    public void onLocaleChange(LocaleChangeEvent ignored) {
        if (il != null) {
            il.childInteractionUpdated();
        }
    }

    @Override
    public Function copy() {
        // The copy shares the binding context and current translation package but not the
        // subscription; it subscribes on its own connect.
        return new TranslationFunction(bindingContext, translationPackage);
    }
}
