package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.Binding;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Stands in for a binding whose factory threw ConfigurationException. It computes one error value
 * up front and pushes it to the callback on startup and again on every user refresh.
 */
public class BrokenBinding implements Binding {
    private final Consumer<QualifiedValue> callback;
    private final QualifiedValue value;

    BrokenBinding(Consumer<QualifiedValue> callback, ConfigurationException ex) {
        this.callback = callback;

        // Uses the root cause's message, so a wrapped exception still shows its innermost reason.
        String msg = ExceptionUtils.getRootCauseMessage(ex);
        if (StringUtils.isNotBlank(msg)) {
            value = new BasicQualifiedValue(null, new QualityCode(QualityCode.Error_Configuration, msg));
        }
        else {
            // A blank or null message falls back to the generic configuration error, so the
            // quality never carries an empty diagnostic.
            value = QualifiedValue.CONFIG_ERROR.derive();
        }
    }

    @Override
    public void startup() {
        callback.accept(value);
    }

    @Override
    public void shutdown() { }

    @Override
    public void onUserRefresh() {
        callback.accept(value);
    }
}
