/*
 * Looks up a theme by name and lists the available theme names.
 */
package com.garvozo.perspective.gateway.api;

import java.util.List;
import java.util.Optional;

public interface ThemeManager {

    Optional<String> getTheme(String name);

    List<String> getThemesList();

}
