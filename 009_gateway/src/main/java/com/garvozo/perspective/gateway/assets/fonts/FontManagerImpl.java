/*
 * Serves font files from the "fonts" asset folder, keeping each file's bytes in the inherited
 * in-memory cache under a key parsed from the file's name. The base asset manager drives loading
 * through generateKey and parseValue. A file whose name doesn't parse gets no key, and one that
 * can't be read gets no value. getFonts and getFont answer only from that cache and never read the
 * disk themselves.
 */
package com.garvozo.perspective.gateway.assets.fonts;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.perspective.common.fonts.PerspectiveFont;
import com.garvozo.perspective.common.fonts.PerspectiveFontType;
import com.garvozo.perspective.gateway.api.FontManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.assets.AbstractAssetManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.io.FilenameUtils;

/**
 * Implementation of {@link FontManager} using the asset manager abstraction. Caches fonts in memory to reduce disk i/o.
 */
public class FontManagerImpl extends AbstractAssetManager<PerspectiveFont, byte[]> implements FontManager {


    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "FontManager");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "fonts");

    /**
     * FontConfig serves both as the config class and as the route's schema, so the stored config
     * and the API schema stay the same type.
     */
    public static final ResourceTypeMeta<FontConfig> RESOURCE_TYPE_META = ResourceTypeMeta
        .newBuilder(FontConfig.class)
        .resourceType(RESOURCE_TYPE)
        .categoryName("Fonts")
        .buildRouteDelegate(delegateBuilder -> delegateBuilder
            // sets up the route
            .openApiGroupName("Perspective")
            .openApiTagName("config-perspective-fonts")
            .configSchema(FontConfig.class)
            .supportsExtraDataFiles(true) // turns on support for multi file resources
        )
        .build();


    public FontManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "fonts");
    }


    // region FontManager implementation

    @Override
    @Nonnull
    public List<PerspectiveFont> getFonts() {
        // Copies the cache keys into a new list, so changes a caller makes to the result don't
        // reach the cache.
        return new ArrayList<>(getCache().keySet());
    }


    @Override
    @Nonnull
    public Optional<InputStream> getFont(String fontName, String fontStyle, PerspectiveFontType fontType) {
        // The three parts must equal a key parsed from some file name for a hit. A fresh stream is
        // made on each call, so every caller reads the bytes from the start. The result is empty
        // when no such font is cached.
        return getCachedValue(new PerspectiveFont(fontName, fontStyle, fontType)).map(ByteArrayInputStream::new);
    }

    // endregion


    // region AssetManager implementation

    @Override
    @Nonnull
    public Optional<PerspectiveFont> generateKey(@Nonnull Path path) {
        // Only the bare file name is parsed, so the folder a font sits in has no effect on its
        // key.
        String fileName = FilenameUtils.getName(path.getFileName().toString());

        Optional<PerspectiveFont> key = PerspectiveFont.parse(fileName);

        if (key.isPresent()) {
            log.tracef("Generated cache key of '%s' for path '%s'", key.get().toString(), path.toString());
        } else {
            log.errorf("Unable to generate cache key for font at path '%s': unexpected file name pattern", path.toString());
        }

        return key;
    }

    @Override
    @Nonnull
    protected Optional<byte[]> parseValue(@Nonnull Path path) {
        try {
            // The whole file is held in memory. Any failure is logged with its cause and returns
            // empty, so the caller gets no value for that file instead of an exception.
            return Optional.of(Files.readAllBytes(path));
        } catch (Exception e) {
            log.errorf("Unable to parse font at path '%s'", path.toString(), e);
            return Optional.empty();
        }
    }
    // endregion
}
