/*
 * Keeps the CSS of each Perspective theme resource flattened into one string, ready to serve by
 * theme name. setup registers the theme resource type and adds the bundled themes as system
 * resources built from zip archives on the classpath. The resource callbacks then copy each
 * resource's .css files into themeCssMap and run processTheme on its entrypoint. processTheme
 * strips comments, inlines each quoted @import recursively through getThemeInternal and
 * processThemeInternal, records importers in themeDependencies, and collapses whitespace. When a
 * theme changes or is removed, updateDownstreamThemes rebuilds the themes recorded as importing
 * it, and all three maps share one reentrant lock.
 */
package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.ThemeManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Maintains bundled and user-defined themes.
 */
public class ThemeManagerImpl extends NamedResourceHandler<ThemeConfig> implements ThemeManager {

    /**
     * Type key for theme resources; setup builds each bundled resource path from it and
     * updateDownstreamThemes lists resources by it.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "themes");

    /**
     * Metadata registered in setup, whose codec turns a ThemeConfig into resource config and back;
     * extra data files are allowed, and setup stores each theme's files as resource data.
     */
    public static final ResourceTypeMeta<ThemeConfig> RESOURCE_TYPE_META = ResourceTypeMeta
        .newBuilder(ThemeConfig.class)
        .resourceType(RESOURCE_TYPE)
        .categoryName("Themes")
        .buildRouteDelegate(
            builder -> builder
                .openApiGroupName("Perspective")
                .openApiTagName("config-perspective-themes")
                .configSchema(ThemeConfig.class)
                .supportsExtraDataFiles(true)
        ).build();

    private static final LoggerEx LOG = PerspectiveModule.getLogger("ThemeManager");

    private static final String IMPORT_PATTERN = "((@import)\\s*(\"(.*?)\"|'(.*?)');)";
    /**
     * Matches a block comment lazily, so each comment ends at its first closing marker, also
     * across lines.
     */
    private static final String COMMENT_PATTERN = "/\\*[\\s\\S]+?\\*/";

    /**
     * Themes shipped with the module: setup loads each from <name>.zip, sort lists them first in
     * this order, and in dev mode getTheme recomputes only these from disk.
     */
    private static final List<String> BUNDLED_THEMES = List.of(
        "light",
        "dark",
        "light-cool",
        "light-warm",
        "dark-cool",
        "dark-warm"
    );

    /**
     * Kept for migrate, which hands it to ThemeMigrator.
     */
    private final PerspectiveContext perspectiveContext;

    /**
     * Reentrant because processTheme, processThemeInternal, getThemeInternal and the other helpers
     * lock again while a callback already holds the lock; a non-reentrant lock would deadlock
     * there.
     */
    private final ReentrantLock lock = new ReentrantLock();

    // This is a map of theme entries, name -> processed theme data
    @GuardedBy("lock")
    private final HashMap<String, ThemeData> themeEntries = new HashMap<>();

    // This is a map of imported theme -> themes that import from it
    @GuardedBy("lock")
    private final HashMap<String, Set<String>> themeDependencies = new HashMap<>();

    // This is a map of file paths -> files in a given resource, resource -> map[file -> css]
    @GuardedBy("lock")
    private final HashMap<String, Map<String, String>> themeCssMap = new HashMap<>();


    public ThemeManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        super(perspectiveContext.getGatewayContext(), RESOURCE_TYPE_META);
        this.perspectiveContext = perspectiveContext;
    }


    @Override
    public void migrate() throws MigrationException {
        new ThemeMigrator(perspectiveContext).migrate();
    }

    /**
     * Registers the theme resource type and adds a resource for each of the bundled themes.
     */
    @Override
    public void setup() {
        configManager.getResourceTypeMetaRegistry().register(RESOURCE_TYPE_META);

        // One resource per bundled theme; a theme whose archive is missing or unreadable is logged
        // and left out, and the others are still added.
        configManager.addSystemResources(
            BUNDLED_THEMES.stream()
                .map(name -> {
                    var builder = Resource.newBuilder()
                        .setApplicationScope(1)
                        .setResourceCollectionName("system")
                        .setResourcePath(RESOURCE_TYPE.subPath(name))
                        .setDocumentation("The " + name + " theme for Perspective.");

                    // The entrypoint is the theme's own file, e.g. "dark.css" for dark, not the
                    // "index.css" default.
                    var config = new ThemeConfig(name + ".css");

                    RESOURCE_TYPE_META.getCodec().encode(config, builder);

                    // The archive is looked up on this class's class loader, e.g.
                    // "light-cool.zip"; a null stream makes orElseThrow throw, which the catch
                    // below turns into an empty result.
                    var archive = String.format("%s.zip", name);
                    LOG.tracef("Extracting '%s'", archive);
                    try (
                        var zis = new ZipInputStream(
                            Optional.of(this)
                                .map(Object::getClass)
                                .map(Class::getClassLoader)
                                .map(it -> it.getResourceAsStream(archive))
                                .orElseThrow()
                        )) {
                        // Each file entry becomes resource data under its path inside the archive,
                        // read from the stream up to the entry's end; directory entries are
                        // skipped.
                        for (var entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                            if (!entry.isDirectory()) {
                                builder.putData(
                                    entry.getName(),
                                    ImmutableBytes.fromStream(zis)
                                );

                                zis.closeEntry();
                            }
                        }

                        return Optional.of(builder.build());

                    } catch (Exception e) {
                        // Any failure, including a missing archive, is logged with the exception
                        // and maps to empty, which the filter below drops.
                        LOG.errorf("Setup of theme %s failed", name, e);
                        return Optional.<Resource>empty();
                    }
                })
                .filter(Optional::isPresent)
                .<Resource>map(Optional::get)
                .toList()
        );
    }

    /**
     * Handles the first batch in two passes: every theme's files are collected before any theme is
     * processed, so an import into another theme of the batch resolves whatever the list order.
     */
    @Override
    protected void onInitialResources(List<DecodedResource<ThemeConfig>> decodedResources) {
        lock.lock();
        try {
            decodedResources.forEach(res ->
                themeCssMap.compute(res.name(), (name, data) -> {
                    return collectThemeFiles(res);
                })
            );
            decodedResources.forEach(res -> {
                String entrypoint = res.config().entrypoint();
                // Never null here, because the first pass stored a map, possibly empty, for every
                // name.
                Map<String, String> themeFiles = themeCssMap.get(res.name());
                // The lookup uses forward slashes, so "styles\main.css" finds "styles/main.css"; a
                // missing file leaves rootCss null and processTheme stores NULLED.
                String rootCss = themeFiles.get(res.config().entrypoint().replace("\\", "/"));
                themeEntries.compute(res.name(), (name, data) -> {
                    return processTheme(name, entrypoint, rootCss);
                });
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects and processes one new theme; themes already recorded as importing this name are not
     * rebuilt here.
     */
    @Override
    protected void onResourceAdded(DecodedResource<ThemeConfig> res) {
        lock.lock();
        try {
            // pre compute all the files on each theme
            themeCssMap.compute(res.name(), (name, data) -> {
                return collectThemeFiles(res);
            });
            String entrypoint = res.config().entrypoint();
            String rootCss = themeCssMap.get(res.name())
                .get(res.config().entrypoint().replace("\\", "/"));
            themeEntries.compute(res.name(), (name, data) -> {
                return processTheme(name, entrypoint, rootCss);
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Everything under the old name is dropped and the old name is taken out of every importer
     * set, then the new resource is collected and processed under its new name, then themes that
     * imported the old name are rebuilt.
     */
    @Override
    protected void onResourceUpdated(ModifiedResource<ThemeConfig> res) {
        lock.lock();
        try {
            themeCssMap.remove(res.oldResource().name());
            // Kept because updateDownstreamThemes rebuilds importers only when the old theme had
            // an entry.
            ThemeData toRemove = themeEntries.remove(res.oldResource().name());

            themeDependencies.forEach((it, deps) -> deps.remove(res.oldResource().name()));

            themeCssMap.compute(res.name(), (name, data) -> {
                return collectThemeFiles(res.newResource());
            });
            String entrypoint = res.newResource().config().entrypoint();
            String rootCss = themeCssMap.get(res.name())
                .get(res.newResource().config().entrypoint().replace("\\", "/"));
            themeEntries.compute(res.name(), (name, data) -> {
                return processTheme(name, entrypoint, rootCss);
            });

            // Runs after the new entry exists, so when the name is unchanged the importers inline
            // the updated files.
            updateDownstreamThemes(res.oldResource().name(), toRemove);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the theme's computed CSS and files, then rebuilds its importers; with the files gone
     * their imports of it log an error and contribute nothing, unless dev mode reads from disk.
     */
    @Override
    protected void onResourceRemoved(DecodedResource<ThemeConfig> removedResource) {
        lock.lock();
        try {
            ThemeData oldVal = themeEntries.remove(removedResource.name());
            themeCssMap.remove(removedResource.name());
            updateDownstreamThemes(removedResource.name(), oldVal);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Batch update, again collecting all files before processing any theme; since processTheme
     * never returns null, each theme's recorded importers are rebuilt whenever any exist.
     */
    @Override
    protected void onResourcesUpdated(List<DecodedResource<ThemeConfig>> decodedResources) {
        lock.lock();
        try {
            // pre compute the files
            decodedResources.forEach(res -> {
                themeCssMap.compute(res.name(), (name, data) -> {
                    return collectThemeFiles(res);
                });
            });

            decodedResources.forEach(res -> {
                String entrypoint = res.config().entrypoint();
                String rootCss = themeCssMap.get(res.name())
                    .get(res.config().entrypoint().replace("\\", "/"));
                ThemeData newData = themeEntries.compute(res.name(), (name, data) -> {
                    return processTheme(name, entrypoint, rootCss);
                });
                updateDownstreamThemes(res.name(), newData);
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds the themes recorded as importing themeName, decoding each from the config manager's
     * current resources and reprocessing it from files already in themeCssMap. Only the recorded
     * importers are rebuilt; the rebuild does not recurse further. Nothing happens when
     * removedTheme is null or no importer is recorded.
     */
    private void updateDownstreamThemes(String themeName, ThemeData removedTheme) {
        lock.lock();
        try {
            var downstreamThemes = themeDependencies.getOrDefault(themeName, Set.of());
            if (removedTheme != null && !downstreamThemes.isEmpty()) {
                configManager.getResources(RESOURCE_TYPE).stream()
                    .filter(it -> downstreamThemes.contains(it.getResourceName()))
                    .map(it -> {
                        try {
                            return RESOURCE_TYPE_META.getCodec().decode(it);
                        } catch (Exception e) {
                            // A dependent that fails to decode is logged and skipped, keeping its
                            // previous computed CSS.
                            LOG.errorf("Failed to decode dependent theme '%s'", it.getResourceName(), e);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .forEach(res -> themeEntries.compute(res.name(), (name, data) -> {
                        String entrypoint = res.config().entrypoint();
                        String rootCss = themeCssMap.get(name)
                            .get(res.config().entrypoint().replace("\\", "/"));
                        return processTheme(name, entrypoint, rootCss);
                    }));
            }
        } finally {
            lock.unlock();
        }
    }

    // Collects the css files of a resource as file -> css
    private Map<String, String> collectThemeFiles(DecodedResource<ThemeConfig> resource) {
        // Keeps only data keys ending in ".css", each mapped to its bytes as a string; keys
        // without data are skipped, and a resource without CSS yields an empty map, never null.
        lock.lock();
        try {
            return resource.resource().getDataKeys().stream()
                .filter(key -> key.endsWith(".css"))
                .map(key ->
                    resource.resource().getData(key)
                        .map(ImmutableBytes::getBytesAsString)
                        .map(css -> Map.entry(key, css))
                )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } finally {
            lock.unlock();
        }
    }

    // This gets called every time in dev, on a when requested basis.
    private ThemeData computeDevTheme(String themeName) {
        lock.lock();
        try {
            // A theme with no stored entry throws here and, like an unreadable file, ends in the
            // catch returning NULLED.
            String entrypoint = themeEntries.get(themeName).entryPoint;
            // Reads <themeName>.css directly under the dev path, e.g. dark.css, and processes it
            // like a resource entrypoint.
            String css = Files.readString(Path.of(
                (String) SystemProps.DEV_THEME_RES_PATH.getValue(),
                themeName + ".css"
            ));
            return processTheme(themeName, entrypoint, css);
        } catch (Exception e) {
            LOG.errorf("Failed to read dev theme '%s'", themeName, e);
            return ThemeData.NULLED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Bundled themes in dev mode are recomputed from disk on each call; all others come from
     * themeEntries, and an unknown or unusable theme gives empty because NULLED has null
     * computedCss.
     */
    @Override
    public Optional<String> getTheme(String themeName) {
        if (isDev() && BUNDLED_THEMES.contains(themeName)) {
            return Optional.ofNullable(computeDevTheme(themeName).computedCss);
        } else {
            lock.lock();
            try {
                return Optional.ofNullable(themeEntries.getOrDefault(themeName, ThemeData.NULLED).computedCss);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns a new list of all stored names in sort order, including themes stored as NULLED.
     */
    @Override
    public List<String> getThemesList() {
        lock.lock();
        try {
            return themeEntries.keySet()
                .stream()
                .sorted(ThemeManagerImpl::sort)
                .toList();
        } finally {
            lock.unlock();
        }
    }

    private ThemeData processTheme(String themeName, String entrypoint, String entryPointCss) {
        lock.lock();
        try {
            StringBuilder builder = new StringBuilder();

            List<String> themeImports = new ArrayList<>();

            if (entryPointCss == null) {
                LOG.warnf(
                    "Theme %s's entrypoint '%s' could not be found. this theme will be unusable",
                    themeName,
                    entrypoint
                );
                return ThemeData.NULLED;
            }
            String sanitizedCss = removeComments(entryPointCss);

            List<String> imports = getAllImportsDeclarations(sanitizedCss);
            String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

            for (String imp : imports) {
                var importPath = getRawImport(imp);
                // An import like "light/base.css" names theme light; a single-segment path such as
                // "vars.css" stays within this theme.
                var importTheme = getThemeName(importPath, themeName, null);
                // With no context the key is the normalized import path, e.g. "./vars.css" becomes
                // "vars.css".
                var fileKey = getFileKey(importPath, null);
                // Records this theme as an importer so updateDownstreamThemes can rebuild it; the
                // entry is added even if the import later fails to resolve.
                themeDependencies.compute(importTheme, (k, v) -> {
                    var set = v == null ? new HashSet<String>() : v;
                    set.add(themeName);
                    return set;
                });

                // The chain starts with this theme's entrypoint, so a nested import whose key
                // equals it counts as a cycle.
                themeImports.add(entrypoint);
                // The CSS from getThemeInternal is already flattened and passes through
                // processThemeInternal once more before being appended.
                Optional<String> importCss = getThemeInternal(importTheme, fileKey, themeImports);
                importCss.ifPresent(s -> builder.append(processThemeInternal(importTheme, s, fileKey, null, themeImports)));
            }

            // The entrypoint's own rules go after all imported CSS, so they come later in the
            // cascade.
            builder.append(remainingTheme);

            // rawEntryCss keeps the unprocessed entrypoint text; only computedCss is minified.
            return new ThemeData(entrypoint, entryPointCss, minify(builder.toString()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Flattens one file: its imports are resolved depth first and prepended, then its non-blank
     * remaining rules are appended. dependencyChain is shared by the whole build and never
     * shrinks, so a file key seen anywhere earlier, not only on the current path, counts as a
     * cycle.
     */
    private String processThemeInternal(
        String theme,
        String entryCss,
        String fileCacheKey,
        Path fileContextPath,
        List<String> dependencyChain
    ) {
        lock.lock();
        try {
            // Null CSS yields an empty string so callers can append without checks.
            if (entryCss == null) {
                return "";
            }

            boolean hasCycle = false;
            StringBuilder builder = new StringBuilder();

            String sanitizedCss = removeComments(entryCss);
            List<String> imports = getAllImportsDeclarations(sanitizedCss);
            String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);


            for (String imp : imports) {
                if (hasCycle) {
                    break; // the hasCycle condition should be enough to break this loop. This prevents the log spam.
                }
                var importPath = getRawImport(imp);
                // Keys are resolved against this file's folder, e.g. "../common.css" from context
                // "dark/sub" gives "dark/common.css".
                var fileKey = getFileKey(importPath, fileContextPath);
                // If this is already part of the import
                if (!dependencyChain.contains(fileKey)) {
                    // Added before recursing, so an import chain that leads back to this file
                    // stops there.
                    dependencyChain.add(fileKey);
                    var themeName = getThemeName(getRawImport(imp), theme, fileContextPath);
                    themeDependencies.compute(themeName, (k, v) -> {
                        var set = v == null ? new HashSet<String>() : v;
                        set.add(theme);
                        return set;
                    });
                    Optional<String> importCss = getThemeInternal(themeName, fileKey, dependencyChain);
                    importCss.ifPresent(s -> builder
                        .append(processThemeInternal(themeName, s, fileKey, Path.of(themeName), dependencyChain)));

                } else {
                    // The loop stops at the next import, while this file's own rules are still
                    // appended below.
                    hasCycle = true;
                    LOG.errorf(
                        "Circular import detected. '%s' in '%s'. Resource will be excluded.",
                        imp,
                        fileCacheKey);
                }
            }

            // Whitespace-only remainders are dropped so empty or import-only files add nothing.
            if (StringUtils.isNotBlank(remainingTheme)) {
                builder.append(remainingTheme);
            }

            return builder.toString();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Dev mode is on whenever the dev theme path property has any value.
     */
    private boolean isDev() {
        return SystemProps.DEV_THEME_RES_PATH.getValueOrNull() != null;
    }

    /**
     * Loads one file of a theme and returns it flattened. In dev mode it is read from the dev path
     * by key and an unreadable file counts as empty CSS; otherwise it comes from that theme's
     * cached files, and a missing theme or file is logged and yields empty.
     */
    private Optional<String> getThemeInternal(String theme, String file, List<String> dependencyChain) {
        lock.lock();
        try {
            String cssContents;
            if (isDev()) {
                try {
                    cssContents = Files.readString(Path.of(
                        (String) SystemProps.DEV_THEME_RES_PATH.getValue(),
                        file
                    ));
                } catch (IOException e) {
                    LOG.warnf("Could not find theme file '%s' in dev theme '%s'", file, theme);
                    cssContents = "";
                }
            } else {
                // Backslashes become slashes and a null file becomes "", which no collected key
                // matches since all end in ".css".
                cssContents = themeCssMap.getOrDefault(theme, Map.of()).get(Objects.requireNonNullElse(file, "").replace("\\", "/"));
            }
            if (cssContents == null) {
                LOG.errorf("Could not find theme file '%s' in theme '%s'", file, theme);
                return Optional.empty();
            }
            // Nested imports resolve against this file's folder, e.g. "dark/sub/a.css" gives
            // context "dark/sub"; a top-level file gives a null context.
            return Optional.of(processThemeInternal(theme, cssContents, file, Path.of(file).getParent(), dependencyChain));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each leading ".." strips one folder from the context, e.g. "../light/base.css" from context
     * "dark" gives "light/base.css" because the parent of "dark" is null. With no context the
     * normalized path is returned as is, leading ".." included, and absolute paths are only warned
     * about.
     */
    static String getFileKey(Path importPath, Path contextPath) {
        if (importPath.isAbsolute()) {
            LOG.warnf("Relative paths only. The following import is not a relative path: %s", importPath);
        }

        var norm = importPath.normalize();
        if (importPath.startsWith("..") && contextPath != null) {
            return getFileKey(Path.of("..").relativize(norm), contextPath.getParent());
        } else {
            if (contextPath != null) {
                norm = contextPath.resolve(norm);
            }
            return norm.toString().replace("\\", "/");
        }
    }

    /**
     * Every leading ".." moves the context up, even past null, and the rest is resolved against
     * it; two or more segments name the first as the theme, e.g. "../shared/x.css" from context
     * "dark/sub" resolves to "dark/shared/x.css" and gives dark, while one segment keeps
     * callingTheme.
     */
    static String getThemeName(Path importPath, String callingTheme, Path contextPath) {
        if (importPath.isAbsolute()) {
            LOG.warnf("Relative paths only.  The following import is not a relative path: %s", importPath);
        }


        Path ctx = contextPath;
        Path norm = importPath.normalize();
        while (norm.startsWith("..")) {
            ctx = ctx == null ? null : ctx.getParent();
            norm = Path.of("..").relativize(norm);
        }

        if (ctx != null) {
            norm = ctx.resolve(norm);
        }


        if (norm.getNameCount() > 1) {
            // With more than one path segment, the first segment is the theme.
            return norm.getName(0).toString();
        } else {
            // Else not a theme
            return callingTheme;
        }
    }

    private static Path getRawImport(String imp) {
        var quotePattern = getQuotePattern(imp);
        var themePath = StringUtils.substringBetween(imp, quotePattern, quotePattern);
        return Paths.get(themePath);
    }

    /**
     * Returns each full declaration in source order, semicolon included.
     */
    private static List<String> getAllImportsDeclarations(String css) {
        List<String> imports = new ArrayList<>();
        Matcher importMatcher = Pattern.compile(IMPORT_PATTERN).matcher(css);

        while (importMatcher.find()) {
            imports.add(importMatcher.group());
        }
        return imports;
    }

    /**
     * Removes the same declarations, leaving the whitespace around them in place.
     */
    private static String getEverythingButImportDeclarations(String css) {
        return css.replaceAll(IMPORT_PATTERN, "");
    }

    private static String removeComments(String css) {
        return css.replaceAll(COMMENT_PATTERN, "");
    }

    /**
     * Collapses each run of whitespace, line breaks included, into one space.
     */
    private static String minify(String css) {
        return css.replaceAll("\\s+", " ").replace("\r\n", " ");
    }

    private static String getQuotePattern(String imp) {
        return (imp.contains("'")) ? "'" : "\"";
    }

    /**
     * Bundled themes first in BUNDLED_THEMES order, then the rest by String.compareTo, which puts
     * uppercase before lowercase, e.g. zeta, dark, Alpha, light sorts to light, dark, Alpha, zeta.
     */
    private static int sort(String theme1, String theme2) {
        boolean o1IsIa = BUNDLED_THEMES.contains(theme1);
        boolean o2IsIa = BUNDLED_THEMES.contains(theme2);

        if (o1IsIa && o2IsIa) {
            return BUNDLED_THEMES.indexOf(theme1) - BUNDLED_THEMES.indexOf(theme2);
        } else if (o1IsIa) {
            return -1;
        } else if (o2IsIa) {
            return 1;
        } else {
            return theme1.compareTo(theme2);
        }
    }


    /**
     * Stored result per theme: the entrypoint it was built from, that entrypoint's text as read,
     * and the flattened, minified CSS that getTheme serves.
     */
    private record ThemeData(String entryPoint, String rawEntryCss, String computedCss) {
        public static final ThemeData NULLED = new ThemeData(null, null, null);
    }
}
