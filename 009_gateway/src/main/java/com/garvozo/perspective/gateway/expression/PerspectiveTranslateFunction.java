/*
 * Extends the gateway translate function so that a locale change in the Perspective session
 * triggers a new evaluation. connect subscribes a handler to LocaleChangeEvent on the session's
 * event manager, reached through the binding context. disconnect removes that subscription. Each
 * event calls childInteractionUpdated on the inherited il field when it is set.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;

public class PerspectiveTranslateFunction extends GatewayFunctionFactory.TranslateFunction {

    private final BindingContext bindingContext;

    /**
     * Null until connect runs, which is why disconnect checks it before unsubscribing.
     */
    private EventManager.Subscription localeChangeSubscription;

    PerspectiveTranslateFunction(BindingContext bindingContext) {
        this(bindingContext, null);
    }

    /**
     * Lets copy pass along an already loaded translation package, where the public constructor
     * passes null.
     */
    private PerspectiveTranslateFunction(BindingContext bindingContext, TranslationPackage loadedPackage) {
        super(loadedPackage);
        this.bindingContext = bindingContext;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        localeChangeSubscription = bindingContext.getSession().getEventManager().subscribe(
                LocaleChangeEvent.class, this::onLocaleChange
        );
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (localeChangeSubscription != null) {
            localeChangeSubscription.unsubscribe();
        }
    }

    /**
     * The event's contents are not read, so every locale change causes the same update.
     */
    private void onLocaleChange(LocaleChangeEvent ignored) {
        if (il != null) {
            il.childInteractionUpdated();
        }
    }

    @Override
    public Function copy() {
        // The copy keeps the same binding context and starts from the current translationPackage.
        return new PerspectiveTranslateFunction(bindingContext, translationPackage);
    }

}
