/*
 * Declares the contract for handling a form submission message; both methods return void, so any
 * response reaches the caller only through the supplied callback.
 */
package com.garvozo.perspective.gateway.api;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.perspective.gateway.form.FormSubmissionMsg;
import com.garvozo.perspective.gateway.messages.json.FormSubmissionResponse;
import com.garvozo.perspective.gateway.model.PageModel;

import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public interface FormSubmissionManager {

    /**
     * Uses a non-null page model as the context for the submission.
     */
    void handle(@NonNull PageModel pageModel, FormSubmissionMsg message, Consumer<FormSubmissionResponse> completionCallback);

    /**
     * Keyed by a persistent session id string instead of a page model, so the caller must pass the
     * security levels and form name explicitly.
     */
    void handle(String persistentSessionId, FormSubmissionMsg message, ImmutableCollection<SecurityLevelConfig> securityLevels, Consumer<FormSubmissionResponse> completionCallback, String formName);
}
