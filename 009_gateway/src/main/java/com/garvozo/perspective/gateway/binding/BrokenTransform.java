package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.api.Transform;

import java.util.concurrent.CompletableFuture;

/**
 * Replaces any input with a null value carrying a configuration-error quality built once from the
 * diagnostic message. The future is already completed.
 */
public class BrokenTransform implements Transform {

    private final QualityCode quality;


    public BrokenTransform(String diagnosticMessage) {
        this.quality = QualityCode.Error_Configuration.derive(diagnosticMessage);
    }


    @Override
    public CompletableFuture<QualifiedValue> transform(QualifiedValue value) {
        return CompletableFuture.completedFuture(new BasicQualifiedValue(null, quality));
    }
}
