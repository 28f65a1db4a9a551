/*
 * Single-method contract that asynchronously produces named JSON suggestions for a document node,
 * given that node's JSON schema, so it can be a lambda.
 */
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface SuggestionSource {

    CompletableFuture<Map<String, JsonElement>> getSuggestions(DocumentNode context, JsonSchema schema);

}
