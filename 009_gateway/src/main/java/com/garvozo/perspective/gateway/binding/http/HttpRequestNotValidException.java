/*
 * Checked exception that carries a quality code with its message, so a catcher can read both.
 */
package com.garvozo.perspective.gateway.binding.http;

import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

public class HttpRequestNotValidException extends Exception {
    private final QualityCode qualityCode;

    public HttpRequestNotValidException(String reason, @Nonnull QualityCode qualityCode) {
        super(reason);
        // Stored without a null check; @Nonnull only states the contract and does not enforce it
        // at runtime.
        this.qualityCode = qualityCode;
    }

    @Nonnull
    public QualityCode getQualityCode() {
        return qualityCode;
    }
}
