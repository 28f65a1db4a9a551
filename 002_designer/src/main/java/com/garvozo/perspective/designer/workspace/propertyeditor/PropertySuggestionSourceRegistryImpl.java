/*
 * Maps string keys to suggestion sources in a plain HashMap: registering the same key again
 * replaces its source, and looking up an unknown key returns an empty Optional.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.perspective.designer.api.PropertySuggestionSourceRegistry;
import com.garvozo.perspective.designer.api.SuggestionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PropertySuggestionSourceRegistryImpl implements PropertySuggestionSourceRegistry {

    private final Map<String, SuggestionSource> sources = new HashMap<>();

    @Override
    public void registerSuggestionSource(String key, SuggestionSource source) {
        sources.put(key, source);
    }

    @Override
    public Optional<SuggestionSource> findSuggestionSource(String key) {
        return Optional.ofNullable(sources.get(key));
    }
}
