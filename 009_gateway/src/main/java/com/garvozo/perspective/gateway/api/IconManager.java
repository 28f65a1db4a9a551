/*
 * Exposes the icon libraries as a map from name to a list of strings, and fetches one library as a
 * string; the name may be null.
 */
package com.garvozo.perspective.gateway.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IconManager {

    @Nonnull
    Map<String, List<String>> getLibraries();

    @Nonnull
    Optional<String> getLibrary(@Nullable String name);

}
