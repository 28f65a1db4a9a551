/*
 * Exposes a generic auth-challenge error result to Jython as a delegate object. Its attributes
 * come from an inner wrapper that forwards each success/error check, error-kind check, getAs
 * conversion and the message to the result.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.script.PyDelegateObject;
import com.garvozo.perspective.gateway.api.AuthChallengeCompleteEvent;

import javax.annotation.Nullable;

import org.python.core.PyJavaType;

public class AuthChallengeGenericErrorResultScriptWrapper extends PyDelegateObject {

    public AuthChallengeGenericErrorResultScriptWrapper(AuthChallengeCompleteEvent.Result.Error.Generic genericErrorResult) {
        // The result is wrapped in SafetyWrapper first, so the Python object exposes the wrapper's
        // public methods rather than the result object itself.
        super(PyJavaType.wrapJavaObject(new SafetyWrapper(genericErrorResult)));
    }

    @SuppressWarnings("unused")
    public static class SafetyWrapper {

        private final AuthChallengeCompleteEvent.Result.Error.Generic genericErrorResult;

        private SafetyWrapper(AuthChallengeCompleteEvent.Result.Error.Generic genericErrorResult) {
            this.genericErrorResult = genericErrorResult;
        }

        public boolean isSuccess() {
            return genericErrorResult.isSuccess();
        }

        public boolean isError() {
            return genericErrorResult.isError();
        }

        public AuthChallengeCompleteEvent.Result.Success getAsSuccess() {
            return genericErrorResult.getAsSuccess();
        }

        public AuthChallengeCompleteEvent.Result.Error getAsError() {
            return genericErrorResult.getAsError();
        }

        public boolean isGeneric() {
            return genericErrorResult.isGeneric();
        }

        public boolean isTimeout() {
            return genericErrorResult.isTimeout();
        }

        public boolean isCancelled() {
            return genericErrorResult.isCancelled();
        }

        public AuthChallengeCompleteEvent.Result.Error.Generic getAsGeneric() {
            return genericErrorResult.getAsGeneric();
        }

        public AuthChallengeCompleteEvent.Result.Error.Timeout getAsTimeout() {
            return genericErrorResult.getAsTimeout();
        }

        public AuthChallengeCompleteEvent.Result.Error.Cancelled getAsCancelled() {
            return genericErrorResult.getAsCancelled();
        }

        @Nullable
        public String getMessage() {
            // Unwraps the Optional so scripts receive None rather than an Optional when no message
            // is present.
            return genericErrorResult.getMessage().orElse(null);
        }
    }
}
