/*
 * Lists the available fonts and opens one font file by name, style and file type, returning an
 * Optional rather than null.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.perspective.common.fonts.PerspectiveFont;
import com.garvozo.perspective.common.fonts.PerspectiveFontType;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface FontManager {

    @Nonnull
    List<PerspectiveFont> getFonts();

    @Nonnull
    Optional<InputStream> getFont(String name, String style, PerspectiveFontType fileType);

}
