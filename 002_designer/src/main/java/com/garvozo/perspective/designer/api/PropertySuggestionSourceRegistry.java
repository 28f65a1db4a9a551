/*
 * Registers property suggestion sources under an extension id and finds them by id. An Optional
 * result lets callers handle an id with no source.
 */
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.DesignerHook;

import java.util.Optional;

public interface PropertySuggestionSourceRegistry {

    String SUGGESTION_EXTENSION = "suggestion-source";

    /**
     * Resolves the registry through DesignerHook for the given designer context.
     */
    static PropertySuggestionSourceRegistry get(DesignerContext context) {
        return DesignerHook.get(context).getSuggestionSourceRegistry();
    }

    void registerSuggestionSource(String extensionId, SuggestionSource source);

    Optional<SuggestionSource> findSuggestionSource(String suggestionSourceId);
}
