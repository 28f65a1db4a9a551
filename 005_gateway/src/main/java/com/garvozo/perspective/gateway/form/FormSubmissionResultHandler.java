package com.garvozo.perspective.gateway.form;

import com.garvozo.perspective.gateway.messages.json.FormSubmissionResponse;

/**
 * Receives the response a form submission task built from its handler script's result.
 */
@FunctionalInterface
interface FormSubmissionResultHandler {

    /**
     * This is the single abstract method, so a lambda or method reference can implement the
     * interface.
     */
    void resultHandler(FormSubmissionResponse response);
}
