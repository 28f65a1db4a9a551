/*
 * Exposes a successful auth-challenge result to Jython through an inner wrapper that forwards the
 * success/error checks and conversions to the result. Its context accessor serializes the user
 * context to a JSON tree with a shared Gson, then hands scripts a dict-like Python adapter over
 * that JSON object.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.script.PyDelegateObject;
import com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter;
import com.garvozo.perspective.gateway.api.AuthChallengeCompleteEvent;

import org.python.core.PyJavaType;
import org.python.core.PyObject;

public class AuthChallengeSuccessResultScriptWrapper extends PyDelegateObject {

    /**
     * Built once and shared by every wrapper. The three registered adapters decide how the
     * context, user and security-level types become JSON.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WebAuthUserContext.class, new WebAuthUserContext.GsonAdapter())
        .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .create();

    public AuthChallengeSuccessResultScriptWrapper(AuthChallengeCompleteEvent.Result.Success successResult) {
        super(PyJavaType.wrapJavaObject(new SafetyWrapper(successResult)));
    }

    @SuppressWarnings("unused")
    public static class SafetyWrapper {

        private final AuthChallengeCompleteEvent.Result.Success successResult;

        private SafetyWrapper(AuthChallengeCompleteEvent.Result.Success successResult) {
            this.successResult = successResult;
        }

        public boolean isSuccess() {
            return successResult.isSuccess();
        }

        public boolean isError() {
            return successResult.isError();
        }

        public AuthChallengeCompleteEvent.Result.Success getAsSuccess() {
            return successResult.getAsSuccess();
        }

        public AuthChallengeCompleteEvent.Result.Error getAsError() {
            return successResult.getAsError();
        }

        public PyObject getContext() {
            // Builds a fresh JSON tree on each call, so scripts get a separate snapshot instead of
            // the Java context object. getAsJsonObject requires the context to serialize to a JSON
            // object.
            WebAuthUserContext webAuthUserContext = successResult.getWebAuthUserContext();
            JsonElement jsonElement = GSON.toJsonTree(webAuthUserContext, WebAuthUserContext.class);

            return new PyJsonObjectAdapter(jsonElement.getAsJsonObject());
        }
    }
}
