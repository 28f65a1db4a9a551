/*
 * Keeps Perspective fonts as "fonts" resources and serves their bytes. setup registers the
 * resource type and adds three bundled families as system resources, reading each family's files
 * from the classpath into the resource's data entries. The resource callbacks keep two concurrent
 * maps in step: resource name to the fonts parsed from its data keys, and font to file bytes.
 * getFonts and getFont answer only from the byte map. migrate hands the older on-disk font folders
 * to FontMigrator.
 */
package com.garvozo.perspective.gateway.assets.fonts;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.fonts.PerspectiveFont;
import com.garvozo.perspective.common.fonts.PerspectiveFontType;
import com.garvozo.perspective.gateway.api.FontManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class FontManagerImpl
    extends NamedResourceHandler<FontConfig>
    implements FontManager {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("FontManager");

    private static final Set<String> BUNDLED_FONTS = Set.of(
        "Roboto",
        "Merriweather",
        "NotoSans"
    );

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "fonts");

    /**
     * FontConfig has no fields, so the config itself carries nothing. supportsExtraDataFiles lets
     * one resource hold many font files as named data entries, one entry per file.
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

    // fontName -> fonts
    private final Map<String, Set<PerspectiveFont>> fontNameToFonts;
    // font -> font file bytes
    private final Map<PerspectiveFont, byte[]> fontCache;

    private final PerspectiveContext perspectiveContext;

    public FontManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        super(perspectiveContext.getGatewayContext(), RESOURCE_TYPE_META);
        this.perspectiveContext = perspectiveContext;
        this.fontNameToFonts = new ConcurrentHashMap<>();
        this.fontCache = new ConcurrentHashMap<>();
    }

    public void migrate() throws MigrationException {
        new FontMigrator(this.perspectiveContext).migrate();
    }

    @Override
    public void setup() {
        // The type is registered before the system resources that use it are added.
        configManager.getResourceTypeMetaRegistry().register(RESOURCE_TYPE_META);
        configManager.addSystemResources(
            BUNDLED_FONTS.stream()
                .map(font -> {
                    final var resourceBuilder = Resource.newBuilder()
                        .setApplicationScope(1)
                        .setResourceCollectionName("system")
                        .setResourcePath(RESOURCE_TYPE.subPath(font))
                        .setDocumentation("The " + font + " font for Perspective.");
                    RESOURCE_TYPE_META.getCodec().encode(new FontConfig(), resourceBuilder);
                    LOG.tracef("Extracting '%s'", font);
                    // Throws NoSuchElementException when the classpath has no folder for a bundled
                    // name, which stops setup for all fonts.
                    URL fontRoot = Optional.of(this)
                        .map(Object::getClass)
                        .map(Class::getClassLoader)
                        .map(cl -> {
                            return cl.getResource("mounted/fonts/" + font);
                        })
                        .orElseThrow();

                    // When the classes run from a jar, the folder is read through a zip filesystem
                    // opened over the jar URI. Otherwise the URL is turned straight into a
                    // filesystem path.
                    if ("jar".equals(fontRoot.getProtocol())) {
                        try (
                            FileSystem zipFS = FileSystems.newFileSystem(fontRoot.toURI(), Collections.emptyMap(), null);
                            // walking the file system probably isn't good for perf...
                            Stream<Path> fontFiles = Files.walk(zipFS.getPath("mounted/fonts/" + font))
                                .filter(file -> Files.isRegularFile(file))
                        ) {
                            var root = zipFS.getPath("mounted/fonts/" + font);
                            fontFiles.forEach(p -> {
                                try (
                                    InputStream is = Files.newInputStream(p);
                                ) {
                                    // build font key and bytes
                                    resourceBuilder.putData(
                                        root.relativize(p).toString(),
                                        ImmutableBytes.fromStream(is)
                                    );
                                } catch (IOException e) {
                                    // A file that cannot be read is logged and left out, and the
                                    // resource is still built with the other files.
                                    LOG.warnf("Failed to extract bundled font file %s", p.getFileName(), e);
                                }
                            });
                        } catch (IOException | URISyntaxException e) {
                            LOG.errorf("Failed to extract bundled font %s", font, e);
                        }
                    } else {
                        // Here read failures are dropped silently, so a family can end up with
                        // fewer files or none.
                        try (
                            // walking the file system probably isn't good for perf...
                            Stream<Path> fontFiles = Files.walk(Path.of(fontRoot.toURI()))
                                .filter(file -> Files.isRegularFile(file))
                        ) {
                            var root = Path.of(fontRoot.toURI());
                            fontFiles.forEach(p -> {
                                try (
                                    InputStream is = Files.newInputStream(p);
                                ) {
                                    // build font key and bytes
                                    resourceBuilder.putData(
                                        root.relativize(p).toString(),
                                        ImmutableBytes.fromStream(is)
                                    );
                                } catch (IOException ignored) {
                                    // failures are skipped without logging
                                }
                            });
                        } catch (IOException | URISyntaxException ignored) {
                            // failures are skipped without logging
                        }
                    }
                    // A resource is returned for every bundled name even if no data was read.
                    return resourceBuilder.build();
                })
                .toList()
        );
    }

    @Override
    public @Nonnull List<PerspectiveFont> getFonts() {
        return fontCache.keySet()
            .stream()
            .toList();
    }

    @Override
    public @Nonnull Optional<InputStream> getFont(String fontName, String fontStyle, PerspectiveFontType fontType) {
        return Optional.ofNullable(fontCache.get(new PerspectiveFont(fontName, fontStyle, fontType)))
            .map(ByteArrayInputStream::new);
    }

    @Override
    protected void onInitialResources(List<DecodedResource<FontConfig>> decodedResources) {
        // The previous set for the name is replaced; cache entries are added by compute but only
        // removed in onResourceUpdated and onResourceRemoved.
        decodedResources.forEach(res -> fontNameToFonts.compute(res.name(), (name, existing) -> {
            return compute(res);
        }));
    }

    @Override
    protected void onResourceAdded(DecodedResource<FontConfig> res) {
        fontNameToFonts.compute(res.name(), (name, existing) -> {
            return compute(res);
        });
    }

    @Override
    protected void onResourceUpdated(ModifiedResource<FontConfig> res) {
        // The old name's fonts are evicted before recomputing, which also covers a rename. Doing
        // it afterwards would remove the fonts compute had just cached when both versions share
        // font keys.
        fontNameToFonts.remove(res.oldResource().name())
            .forEach(fontCache::remove);
        fontNameToFonts.compute(res.name(), (name, existing) ->
            compute(res.newResource())
        );
    }

    @Override
    protected void onResourceRemoved(DecodedResource<FontConfig> removedResource) {
        fontNameToFonts.remove(removedResource.name())
            .forEach(fontCache::remove);
    }

    @Override
    protected void onResourcesUpdated(List<DecodedResource<FontConfig>> decodedResources) {
        decodedResources.forEach(res ->
            fontNameToFonts.compute(res.name(), (name, existing) -> compute(res))
        );
    }

    /**
     * Parses every data key as a font. A key is kept only when it parses and its data is present;
     * other keys are skipped. As a side effect, it fills fontCache with each kept font's bytes.
     */
    private Set<PerspectiveFont> compute(DecodedResource<FontConfig> config) {
        Set<PerspectiveFont> fonts = new HashSet<>();
        for (String fontFile : config.resource().getDataKeys()) {
            var key = PerspectiveFont.parse(fontFile);
            var data = config.resource().getData(fontFile);
            if (key.isPresent() && data.isPresent()) {
                fonts.add(key.get());
                fontCache.put(key.get(), data.get().getBytes());
            }
        }
        return fonts;
    }

}
