// Stand-in for the host platform's com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory (not in the repository).
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.Locale;

/** The gateway's own expression functions. */
public class GatewayFunctionFactory extends AbstractFunctionFactory {

    public GatewayFunctionFactory() {
        super(null);
        addFunction("translate", "Translation", new TranslateFunction(null));
    }

    /** translate(key[, locale]): the key's translation, in the function's package or else the gateway's, for the given or the default locale. */
    public static class TranslateFunction extends AbstractFunction {

        protected final TranslationPackage translationPackage;
        protected InteractionListener il;

        public TranslateFunction(TranslationPackage translationPackage) {
            this.translationPackage = translationPackage;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            this.il = updateListener;
        }

        @Override
        public void disconnect() {
            this.il = null;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue key = args[0].execute();
            QualityCode quality = key.getQuality();
            Locale locale;
            try {
                if (args.length > 1) {
                    QualifiedValue localeValue = args[1].execute();
                    quality = QualityCode.worstOf(quality, localeValue.getQuality());
                    locale = parseProvidedLocale(localeValue.getValue());
                } else {
                    locale = getDefaultLocale();
                }
            } catch (Exception e) {
                throw new ExpressionException("Invalid locale: " + e.getMessage(), e);
            }
            String text = TypeUtilities.toString(key.getValue());
            // With no package of its own the function uses the gateway's (its LocalizationManager's).
            TranslationPackage translations = translationPackage != null ? translationPackage
                : IgnitionGateway.get().getLocalizationManager().loadFullPackage();
            String translated = locale == null ? text : translations.translate(text, locale);
            return new BasicQualifiedValue(translated, quality);
        }

        protected Locale parseProvidedLocale(Object localeValue) throws Exception {
            return Locale.forLanguageTag(TypeUtilities.toString(localeValue));
        }

        protected Locale getDefaultLocale() {
            return Locale.getDefault();
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1 || num == 2;
        }

        @Override
        protected String getFunctionDisplayName() {
            return "translate";
        }

        @Override
        public String getArgDocString() {
            return "key[, locale]";
        }

        @Override
        public Function copy() {
            return new TranslateFunction(translationPackage);
        }
    }
}
