/*
 * Manages theme resources: it registers the theme resource type, installs bundled themes from
 * classpath zip archives, and keeps a compiled stylesheet for each theme name. Each resource event
 * first loads the theme's .css data files into themeCssMap. The entry point file is then compiled
 * by inlining its @import targets recursively, and the result is stored in themeEntries. Each
 * import also records the importing theme in themeDependencies, so dependent themes can be
 * recompiled when an imported theme changes. Resources named overrides-light and overrides-dark
 * supply the entry point and files used to compile "light" and "dark". All three maps are guarded
 * by one reentrant lock; handlers take it and the helpers they call take it again.
 */
package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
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

import java.io.File;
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
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler and compiler for theme resources.
 * All themes are considered entry points and will be scanned for any imports that occur in them.
 * Imported data is inserted in-place into its appropriate position in the output.
 * This output as a whole is saved in the {@link #themeEntries theme cache} by theme name.
 * <p>
 * Example theme:
 * <br/>
 * {@link ThemeData#rawEntryCss()} =
 * <pre>
 * @import "subfolder/file.css";
 * :root {
 *     --font-family: 'Open Sans', sans-serif;
 * }
 * </pre>
 *
 * <br/>
 * {@link #getTheme(String) compiledCss} =
 * <pre>
 * .ia_choiceRow {
 *     display: flex;
 * }
 * :root {
 *     --font-family: 'Open Sans', sans-serif;
 * }
 * </pre>
 */
@SuppressWarnings("UnusedReturnValue")
public class ThemeManagerImpl extends NamedResourceHandler<ThemeConfig> implements ThemeManager {

    /**
     * Key under which every theme resource is stored; resource paths for a theme name are derived
     * from it when bundled themes are built and when reserved copies are deleted from "core".
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "themes");
    /**
     * Registered in setup; its codec encodes the config of bundled resources and decodes raw
     * resources inside updateDependentThemes.
     */
    public static final ResourceTypeMeta<ThemeConfig> RESOURCE_TYPE_META = ResourceTypeMeta
        .newBuilder(ThemeConfig.class)
        .resourceType(RESOURCE_TYPE)
        .categoryName("Themes")
        .buildRouteDelegate(b -> b
            .openApiGroupName("Perspective")
            .openApiTagName("config-perspective-themes")
            .configSchema(ThemeConfig.class)
            .supportsExtraDataFiles(true)
        )
        .build();

    private static final LoggerEx LOG = PerspectiveModule.getLogger("ThemeManager");

    /**
     * Separator used in file keys and import keys; OS_PATH_SEPARATOR is used only to build
     * file-system paths for dev-mode reads.
     */
    private static final String PATH_SEPARATOR = "/";
    private static final String OS_PATH_SEPARATOR = File.separator;

    /**
     * Identifies {@code @import} statements in theme files.
     * Groups are - whole declaration = 1, @import = 2, quoted path = 3, double-quoted path = 4, single-quoted path = 5
     */
    private static final String IMPORT_PATTERN = "((@import)\\s*(\"(.*?)\"|'(.*?)');)";

    /** Identifies comments in theme files. */
    private static final String COMMENT_PATTERN = "/\\*[\\s\\S]+?\\*/";

    /**
     * Order here is the display order used by sort, and membership decides which themes are read
     * from disk in dev mode.
     */
    private static final List<String> ALL_BUNDLED_THEMES = List.of("light", "dark", "light-cool", "light-warm", "dark-cool", "dark-warm");
    /**
     * Installed as system resources in setup; add, update and remove events for these names are
     * ignored.
     */
    static final List<String> RESERVED_THEMES = List.of("light", "dark");
    /**
     * Copied into "core" at setup only when no resource with that name exists yet, so an existing
     * copy is not replaced.
     */
    private static final List<String> UNRESERVED_THEMES = List.of("light-cool", "light-warm", "dark-cool", "dark-warm");

    /**
     * A resource with one of these names gets no compiled entry under its own name;
     * getThemeToProcess maps it to "light" or "dark", which are then compiled from its files.
     */
    private static final String OVERRIDES_LIGHT = "overrides-light";
    private static final String OVERRIDES_DARK = "overrides-dark";

    private final PerspectiveContext perspectiveContext;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Compiled result per theme name; this is what getTheme and getThemesList read.
     */
    @GuardedBy("lock") private final HashMap<String, ThemeData> themeEntries = new HashMap<>();
    /**
     * Reverse import graph: key is an imported theme name, value is the set of theme names whose
     * compilation imported a file from it.
     */
    @GuardedBy("lock") private final HashMap<String, Set<String>> themeDependencies = new HashMap<>();
    /**
     * Per theme name, the map from data key (a path ending in ".css") to that file's text, filled
     * by collectThemeFiles.
     */
    @GuardedBy("lock") private final HashMap<String, Map<String, String>> themeCssMap = new HashMap<>();

    public ThemeManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        // The superclass receives the gateway context and the metadata; configManager, used
        // throughout, comes from there.
        super(perspectiveContext.getGatewayContext(), RESOURCE_TYPE_META);

        this.perspectiveContext = perspectiveContext;
    }

    public void migrate() throws MigrationException {
        new ThemeMigrator(perspectiveContext).migrate();
    }

    /** Registers the theme resource type, installs the reserved themes as client-scoped system resources and
     * copies any bundled unreserved themes that are missing into the core collection. */
    public void setup() {
        // Registration runs before any theme resource is added as a system resource or pushed.
        configManager.getResourceTypeMetaRegistry().register(RESOURCE_TYPE_META);

        setupReservedThemes();

        // Filters out every unreserved theme that already has a named resource, so only missing
        // ones are built and pushed.
        List<String> unreservedThemesToCopy = UNRESERVED_THEMES.stream().filter(theme -> configManager.getNamedResource(RESOURCE_TYPE, theme).isEmpty()).toList();
        try {
            copyThemesToCoreCollection(unreservedThemesToCopy, true);
        } catch (PushException e) {
            // A push failure is logged rather than rethrown, so setup still completes with the
            // reserved themes installed.
            LOG.errorf("Failed to copy unreserved themes ('light-cool', etc.) to core collection: %s", unreservedThemesToCopy, e);
        }
    }

    private void setupReservedThemes() {
        // Themes whose archive could not be read arrive as empty Optionals and are dropped, so one
        // failed archive does not prevent the others from being added.
        List<Resource> systemThemeResources = collectThemeResources(RESERVED_THEMES, "system", false)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();

        // add reserved themes as system res
        configManager.addSystemResources(systemThemeResources);
    }

    /**
     * The returned stream is lazy, so archives are read only when the caller runs a terminal
     * operation. Each theme becomes one resource with application scope 1 in the given collection.
     * Its data files are the non-directory entries of "<theme>.zip" from this class's class
     * loader, keyed by entry name. Any failure is logged and yields an empty Optional instead of
     * throwing.
     */
    private Stream<Optional<Resource>> collectThemeResources(List<String> themes, String collection, Boolean overridable) {
        return themes.stream().map(theme -> {
            ResourceBuilder builder = Resource
                .newBuilder()
                .setApplicationScope(1)
                .setResourceCollectionName(collection)
                .setResourcePath(RESOURCE_TYPE.subPath(theme))
                .setDocumentation("The " + theme + " theme for Perspective.")
                .setOverridable(overridable);
            // Encodes a ThemeConfig built from "index.css" and false, the same entry file that
            // onResourceRemoved falls back to.
            RESOURCE_TYPE_META.getCodec().encode(new ThemeConfig("index.css", false), builder);
            String archive = String.format("%s.zip", theme);

            LOG.tracef("Extracting '%s'", archive);
            // When the archive is absent, getResourceAsStream gives null, the Optional becomes
            // empty, and orElseThrow throws NoSuchElementException; the catch below turns that
            // into an empty result.
            try (ZipInputStream zis = new ZipInputStream(
                Optional.of(this).map(Object::getClass).map(Class::getClassLoader)
                    .map(classLoader -> classLoader.getResourceAsStream(archive)).orElseThrow()
            )) {
                ZipEntry entry = zis.getNextEntry();
                while (entry != null) {
                    if (!entry.isDirectory()) {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this reads exactly one file; the data key is the entry's path, such as
                        // "subfolder/file.css".
                        builder.putData(entry.getName(), ImmutableBytes.fromStream(zis));
                        zis.closeEntry();
                    }
                    entry = zis.getNextEntry();
                }

                return Optional.of(builder.build());
            } catch (Exception e) {
                LOG.errorf("Collection of theme resource '%s' failed", theme, e);
                return Optional.empty();
            }
        });
    }

    private void copyThemesToCoreCollection(List<String> themesToCopy, Boolean overridable) throws PushException {
        // Returning early on an empty list avoids building resources and pushing an empty change
        // list.
        if (themesToCopy.isEmpty()) {
            return;
        }

        // Each built resource is stamped with "theme-manager" as last modifier and wrapped in a
        // create operation; the cast widens the element type to ChangeOperation for the list.
        List<ChangeOperation> changes = collectThemeResources(themesToCopy, "core", overridable)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(it -> LastModification.update(it, "theme-manager"))
            .map(ChangeOperation::newCreateOp)
            .map(ChangeOperation.class::cast)
            .toList();

        // All creates go in one push; a PushException propagates to the caller.
        configManager.push(changes);
    }

    private void deleteReservedThemesFromCore() {
        // Only reserved themes that actually exist in "core" produce delete operations; a failed
        // delete push is traced, not thrown.
        List<ChangeOperation> deleteChanges = RESERVED_THEMES.stream()
            .map(theme -> configManager.getResource("core", RESOURCE_TYPE.childPath(theme)))
            .flatMap(Optional::stream)
            .map(it -> ChangeOperation.newDeleteOp(it.getResourceSignature()))
            .toList();
        if (!deleteChanges.isEmpty()) {
            try {
                configManager.push(deleteChanges);
            } catch (PushException e) {
                LOG.tracef("Couldn't delete reserved themes from core resource collection", e);
            }
        }
    }

    public void copyReservedThemesToCore() throws PushException {
        // Existing core copies are deleted before fresh non-overridable copies are created; a
        // failure in the create step propagates as PushException.
        deleteReservedThemesFromCore();
        copyThemesToCoreCollection(RESERVED_THEMES, false);
    }

    @Override
    protected void onInitialResources(List<DecodedResource<ThemeConfig>> decodedResources) {
        lock.lock();
        try {
            // Files of every resource, overrides included, are collected in a first pass so the
            // second pass can read an overrides resource's files no matter where it sits in the
            // list.
            decodedResources.forEach(res -> themeCssMap.compute(res.name(), (name, existing) -> collectThemeFiles(res)));

            Optional<DecodedResource<ThemeConfig>> overridesLight = decodedResources.stream().filter(it -> it.name().equals(OVERRIDES_LIGHT)).findFirst();
            Optional<DecodedResource<ThemeConfig>> overridesDark = decodedResources.stream().filter(it -> it.name().equals(OVERRIDES_DARK)).findFirst();
            List<DecodedResource<ThemeConfig>> decodedWithoutOverrides = decodedResources.stream()
                .filter(it -> !Objects.equals(it.name(), OVERRIDES_LIGHT) && !Objects.equals(it.name(), OVERRIDES_DARK))
                .toList();
            decodedWithoutOverrides.forEach(res -> {
                ThemeConfig config = res.config();
                String themeName = res.name();
                String entrypoint;
                String entryThemeName;

                // Example: if overrides-light exists, the "light" entry is compiled from
                // overrides-light's entry point and files, while isPrivate still comes from
                // light's own config.
                if (themeName.equals("light") && overridesLight.isPresent()) {
                    entrypoint = overridesLight.get().config().entrypoint();
                    entryThemeName = OVERRIDES_LIGHT;
                } else if (themeName.equals("dark") && overridesDark.isPresent()) {
                    entrypoint = overridesDark.get().config().entrypoint();
                    entryThemeName = OVERRIDES_DARK;
                } else {
                    entrypoint = config.entrypoint();
                    entryThemeName = themeName;
                }

                boolean isPrivate = config.isPrivate();
                Map<String, String> themeFiles = themeCssMap.get(entryThemeName);
                // Backslashes in the configured entry point are turned into '/' to match data
                // keys; if no file matches, rootCss is null and processTheme stores NULLED, which
                // getThemesList hides.
                String rootCss = themeFiles.get(replaceBackslash(entrypoint));

                // Only names in decodedWithoutOverrides get an entry, so overrides-light and
                // overrides-dark never appear as themes of their own.
                themeEntries.compute(themeName, (name, existing) -> processTheme(name, entryThemeName, entrypoint, rootCss, isPrivate));
            });
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onResourceAdded(DecodedResource<ThemeConfig> res) {
        lock.lock();
        try {
            // Reserved themes come from system resources, so events for them do not change the
            // cache.
            if (RESERVED_THEMES.contains(res.name())) {
                LOG.tracef("Ignoring resource addition of reserved theme '%s'", res.name());
                return;
            }

            String themeName = res.name();
            themeCssMap.compute(themeName, (name, existing) -> collectThemeFiles(res));
            ThemeConfig config = res.config();

            String entrypoint = config.entrypoint();
            // For overrides-dark this yields "dark", so the base theme's entry is rebuilt from the
            // overrides files; any other name maps to itself.
            String themeToProcess = getThemeToProcess(themeName);
            // Dependents are recompiled here only when an overrides resource replaced a base
            // theme's entry.
            boolean updateDownstream = !themeToProcess.equals(themeName);

            boolean isPrivate = config.isPrivate();
            String rootCss = themeCssMap.get(themeName).get(replaceBackslash(entrypoint));
            // In the overrides case, isPrivate comes from the overrides resource's config, not
            // from the base theme.
            themeEntries.compute(themeToProcess, (name, existing) -> processTheme(name, themeName, entrypoint, rootCss, isPrivate));

            if (updateDownstream) {
                updateDependentThemes(themeToProcess);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onResourceUpdated(ModifiedResource<ThemeConfig> res) {
        lock.lock();
        try {
            if (RESERVED_THEMES.contains(res.name())) {
                LOG.tracef("Ignoring resource update of reserved theme '%s'", res.name());
                return;
            }

            // This may be a rename, so we remove the old resource and process the new
            String newThemeName = res.newResource().name();
            String oldThemeName = res.oldResource().name();
            // The update may be a rename, so everything under the old name is dropped first,
            // including the old name in every dependents set; processTheme rebuilds the sets for
            // the new content.
            themeCssMap.remove(oldThemeName);
            themeEntries.remove(oldThemeName);
            themeDependencies.forEach((it, deps) -> deps.remove(oldThemeName));

            themeCssMap.compute(newThemeName, (name, existing) -> collectThemeFiles(res.newResource()));
            ThemeConfig config = res.newResource().config();
            String entrypoint = config.entrypoint();
            boolean isPrivate = config.isPrivate();

            String newThemeToProcess = getThemeToProcess(newThemeName);
            String rootCss = themeCssMap.get(newThemeName).get(replaceBackslash(config.entrypoint()));
            themeEntries.compute(newThemeToProcess, (name, existing) -> processTheme(name, newThemeName, entrypoint, rootCss, isPrivate));

            // Unlike onResourceAdded, dependents are always recompiled after an update.
            updateDependentThemes(newThemeToProcess);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onResourceRemoved(DecodedResource<ThemeConfig> res) {
        lock.lock();
        try {
            if (RESERVED_THEMES.contains(res.name())) {
                LOG.tracef("Ignoring resource removal of reserved theme '%s'", res.name());
                return;
            }

            String themeName = res.name();
            themeEntries.remove(themeName);
            themeCssMap.remove(themeName);
            // Compiled output and files go before dependents are touched, so a dependent's import
            // of the removed theme finds no files and is logged and omitted.
            String themeToProcess = getThemeToProcess(themeName);

            // Removing an overrides resource restores the base theme, compiled from its own
            // "index.css" with isPrivate false.
            if (themeName.equals(OVERRIDES_LIGHT) || themeName.equals(OVERRIDES_DARK)) {
                String rootCss = themeCssMap.get(themeToProcess).get(replaceBackslash("index.css"));
                themeEntries.compute(themeToProcess, (name, existing) -> processTheme(name, name, "index.css", rootCss, false));
            }

            updateDependentThemes(themeToProcess);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onResourcesUpdated(List<DecodedResource<ThemeConfig>> decodedResources) {
        lock.lock();
        try {
            // Reserved names are dropped before any file collection, matching the single-resource
            // handlers.
            List<DecodedResource<ThemeConfig>> filteredResources = decodedResources.stream()
                .filter(it -> {
                    if (RESERVED_THEMES.contains(it.name())) {
                        LOG.tracef("Ignoring resource update of reserved theme '%s'", it.name());
                        return false;
                    }
                    return true;
                }).toList();

            // All files are refreshed before any compile, so a theme importing another theme in
            // the same batch sees that theme's new files.
            filteredResources.forEach(res -> themeCssMap.compute(res.name(), (name, existing) -> collectThemeFiles(res)));

            filteredResources.forEach(res -> {
                ThemeConfig config = res.config();
                String themeName = res.name();
                String entrypoint = config.entrypoint();
                boolean isPrivate = config.isPrivate();

                String themeToProcess = getThemeToProcess(themeName);
                String rootCss = themeCssMap.get(themeName).get(replaceBackslash(entrypoint));
                themeEntries.compute(themeToProcess, (name, existing) -> processTheme(name, themeName, entrypoint, rootCss, isPrivate));

                // Dependents are recompiled once per resource in the batch, so a theme importing
                // several updated themes may be compiled several times.
                updateDependentThemes(themeToProcess);
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Recompiles every theme recorded as importing themeName. Each one is decoded fresh from the
     * config manager, because themeEntries stores compiled output rather than config. These
     * recompiles do not call this method again, so the update reaches only the names recorded
     * under themeName.
     */
    private void updateDependentThemes(String themeName) {
        lock.lock();
        try {
            Set<String> downstreamThemes = themeDependencies.getOrDefault(themeName, Set.of());
            if (!downstreamThemes.isEmpty()) {
                // The current overrides-dark resource is looked up because "dark", if it is a
                // dependent, must be compiled from its entry point; only dark gets this
                // substitution here.
                Optional<DecodedResource<ThemeConfig>> overridesDark = configManager
                    .getResources(RESOURCE_TYPE)
                    .stream()
                    .filter(it -> it.getResourceName().equals("overrides-dark"))
                    .map(it -> {
                        try {
                            return RESOURCE_TYPE_META.getCodec().decode(it);
                        } catch (Exception e) {
                            LOG.errorf("Failed to decode dependent theme '%s'", it.getResourceName(), e);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .findFirst();
                // Dependent names are matched against raw resources and decoded; a resource that
                // fails to decode is logged and skipped while the others continue.
                configManager
                    .getResources(RESOURCE_TYPE)
                    .stream()
                    .filter(it -> downstreamThemes.contains(it.getResourceName()))
                    .map(it -> {
                        try {
                            return RESOURCE_TYPE_META.getCodec().decode(it);
                        } catch (Exception e) {
                            LOG.errorf("Failed to decode dependent theme '%s'", it.getResourceName(), e);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .forEach(res -> {
                        themeEntries.compute(res.name(), (name, existing) -> {
                            ThemeConfig config = res.config();
                            String entrypoint = config.entrypoint();
                            boolean isPrivate = config.isPrivate();
                            String entryThemeName = name;

                            if (name.equals("dark") && overridesDark.isPresent()) {
                                entrypoint = overridesDark.get().config().entrypoint();
                                entryThemeName = OVERRIDES_DARK;
                            }

                            // Files are read from the overrides theme when it was substituted,
                            // otherwise from the dependent's own files.
                            String rootCss = themeCssMap.get(entryThemeName).get(replaceBackslash(entrypoint));

                            return processTheme(name, entryThemeName, entrypoint, rootCss, isPrivate);
                        });
                    });
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only data keys ending in ".css" are kept. For example, keys "index.css" and "logo.png" yield
     * a one-entry map. Keys with no data are skipped, and text is decoded through
     * ImmutableBytes.getBytesAsString.
     */
    private Map<String, String> collectThemeFiles(DecodedResource<ThemeConfig> resource) {
        lock.lock();
        try {
            return resource
                .resource()
                .getDataKeys()
                .stream()
                .filter(key -> key.endsWith(".css"))
                .map(key -> resource.resource().getData(key).map(ImmutableBytes::getBytesAsString).map(css -> Map.entry(key, css)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Dev-mode compile: re-reads "<DEV_THEME_RES_PATH>/<theme>/<entrypoint>" on every call and
     * reuses only the entry file name and privacy flag from the cached entry. Any exception is
     * logged and yields NULLED, so getTheme returns empty. That includes a theme with no cached
     * entry, whose lookup throws NullPointerException.
     */
    private ThemeData computeDevTheme(String themeName) {
        lock.lock();
        try {
            String entrypoint = themeEntries.get(themeName).entryPoint;
            boolean isPrivate = themeEntries.get(themeName).isPrivate;

            String filePath = themeName + OS_PATH_SEPARATOR + entrypoint;
            String css = Files.readString(Path.of(SystemProps.DEV_THEME_RES_PATH.getValue(), filePath));
            // The theme is its own entry theme here; its bundled imports are also read from disk
            // by getThemeInternal.
            return processTheme(themeName, themeName, entrypoint, css, isPrivate);
        } catch (Exception e) {
            LOG.errorf("Failed to read dev theme '%s'", themeName, e);
            return ThemeData.NULLED;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Optional<String> getTheme(String themeName) {
        // In dev mode, bundled themes bypass the cache entirely; computeDevTheme takes the lock
        // itself.
        if (isDev() && ALL_BUNDLED_THEMES.contains(themeName)) {
            return Optional.ofNullable(computeDevTheme(themeName).computedCss);
        }

        lock.lock();
        try {
            // Unknown names and NULLED entries both have null computedCss, so both give an empty
            // Optional.
            return Optional.ofNullable(themeEntries.getOrDefault(themeName, ThemeData.NULLED).computedCss);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<String> getThemesList() {
        lock.lock();
        try {
            // Private entries, which include every NULLED entry, are left out; the rest are
            // ordered by sort.
            return themeEntries
                .entrySet()
                .stream()
                .filter(entry -> !entry.getValue().isPrivate)
                .map(Map.Entry::getKey)
                .sorted(ThemeManagerImpl::sort)
                .toList();
        } finally {
            lock.unlock();
        }
    }

    private ThemeData processTheme(String themeName, String entryTheme, String entrypointFile, String entryPointCss, boolean isPrivate) {
        lock.lock();
        try {
            StringBuilder builder = new StringBuilder();

            if (entryPointCss == null) {
                LOG.warnf("Entrypoint '%s' for theme '%s' could not be found. This theme will be unusable.", entrypointFile, entryTheme);
                return ThemeData.NULLED;
            }
            String sanitizedCss = removeComments(entryPointCss);
            List<String> imports = getAllImportsDeclarations(sanitizedCss);
            String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

            HashMap<String, String> dependencyChain = new HashMap<>();
            // Seeds the chain with the entry file's own key, for example "light/index.css", so an
            // import leading back to it is treated as circular.
            dependencyChain.put(themeName + "/" + replaceBackslash(entrypointFile), themeName);
            for (String imp : imports) {
                Path importPath = getRawImport(imp);
                // With no context path, "../dark/vars.css" resolves to theme "dark", while
                // "vars.css" or "./vars.css" stay in entryTheme.
                String importTheme = getThemeName(importPath, entryTheme, null);
                String fileKey = getFileKey(importPath, null);
                themeDependencies.compute(importTheme, (k, v) -> {
                    Set<String> set = (v == null) ? new HashSet<>() : v;
                    // Self-imports still create an empty set for their theme but do not register
                    // it as its own dependent.
                    if (!themeName.equals(k) && !entryTheme.equals(k)) { // do not register self-imports
                        set.add(themeName);
                    }
                    return set;
                });
                // A file that cannot be found gives an empty Optional and contributes nothing to
                // the output.
                Optional<String> importCss = getThemeInternal(importTheme, fileKey, dependencyChain, entryTheme);
                importCss.ifPresent(s -> builder.append(processThemeInternal(importTheme, s, fileKey, null, dependencyChain, entryTheme)));
            }

            builder.append(remainingTheme);

            // Keeps the entry file name and raw entry CSS alongside the minified result;
            // computeDevTheme reuses the entry name and privacy flag.
            return new ThemeData(entrypointFile, entryPointCss, minify(builder.toString()), isPrivate);
        } finally {
            lock.unlock();
        }
    }

    private String processThemeInternal(
        String theme,
        String css,
        String fileCacheKey,
        Path contextPath,
        Map<String, String> dependencyChain,
        String entryTheme) {
        lock.lock();
        try {
            // Returns an empty string for null input, so callers can append the result without a
            // null check.
            if (css == null) {
                return "";
            }
            boolean hasCycle = false;

            StringBuilder builder = new StringBuilder();

            String sanitizedCss = removeComments(css);
            List<String> imports = getAllImportsDeclarations(sanitizedCss);
            String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

            for (String imp : imports) {
                // After the first repeated key, the remaining imports of this file are skipped,
                // but its own body is still appended below.
                if (hasCycle) {
                    break;
                }
                Path importPath = getRawImport(imp);
                String fileKey = getFileKey(importPath, contextPath);
                String importThemeName = getThemeName(importPath, theme, contextPath);
                // Example: theme "dark" importing "vars.css" with no context gives key
                // "dark/vars.css".
                String importKey = importThemeName + "/" + fileKey;

                if (!dependencyChain.containsKey(importKey)) {
                    // The value names the including file so the circular-import error can report
                    // who included the key first.
                    dependencyChain.put(importKey, theme + "/" + fileCacheKey);
                    themeDependencies.compute(importThemeName, (k, v) -> {
                        Set<String> set = (v == null) ? new HashSet<>() : v;
                        if (!theme.equals(k)) { // do not register self-imports
                            set.add(theme);
                        }
                        return set;
                    });
                    Optional<String> importCss = getThemeInternal(importThemeName, fileKey, dependencyChain, entryTheme);

                    importCss.ifPresent(s -> builder.append(
                        processThemeInternal(theme, s, fileKey, Path.of(importThemeName), dependencyChain, entryTheme)));
                } else {
                    hasCycle = true;
                    LOG.errorf(
                        "Circular import detected for theme '%s'. '%s' in '%s' of '%s'. Already included by '%s'.  Resource will be excluded.",
                        entryTheme, imp, fileCacheKey, theme, dependencyChain.get(importKey));
                }
            }

            // Blank remainders are not appended, so files containing only imports add no stray
            // whitespace.
            if (StringUtils.isNotBlank(remainingTheme)) {
                builder.append(remainingTheme);
            }

            return builder.toString();
        } finally {
            lock.unlock();
        }
    }

    private boolean isDev() {
        // Dev mode is on whenever the system property has any value.
        return SystemProps.DEV_THEME_RES_PATH.getValueOrNull() != null;
    }

    /**
     * Loads one imported file and returns it with its own imports already inlined. Bundled themes
     * in dev mode are read from disk, and a missing file yields an empty string rather than an
     * error. Otherwise the file comes from themeCssMap, and an unknown theme or file is logged and
     * yields an empty Optional. The file's parent folder is the context path for nested imports:
     * "subfolder/file.css" resolves its imports against "subfolder".
     */
    private Optional<String> getThemeInternal(String theme, String file, Map<String, String> dependencyChain, String entryTheme) {
        lock.lock();

        try {
            String cssContents;

            if (isDev() && ALL_BUNDLED_THEMES.contains(theme)) {
                try {
                    // Forward slashes in the key become the OS separator to form a file-system
                    // path under the dev directory.
                    String filePath = theme + OS_PATH_SEPARATOR + file.replace(PATH_SEPARATOR, OS_PATH_SEPARATOR);
                    cssContents = Files.readString(Path.of(SystemProps.DEV_THEME_RES_PATH.getValue(), filePath));
                } catch (IOException e) {
                    LOG.warnf("Could not find theme file '%s' in dev theme '%s'", file, theme);
                    cssContents = "";
                }
            } else {
                cssContents = themeCssMap.getOrDefault(theme, Map.of()).get(replaceBackslash(file));
            }
            if (cssContents == null) {
                LOG.errorf("Could not find theme file '%s' in theme '%s'", file, theme);
                return Optional.empty();
            }

            return Optional.of(
                processThemeInternal(theme, cssContents, file, Path.of(file).getParent(), dependencyChain, entryTheme));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the path key to the imported file.
     */
    static String getFileKey(Path importPath, Path contextPath) {
        // Turns an import path into a data key within its theme. Examples: "subfolder/file.css"
        // with no context stays as is. "../dark/vars.css" with no context drops the leading ".."
        // and the theme folder, giving "vars.css". "vars.css" with context "subfolder" becomes
        // "subfolder/vars.css". "../vars.css" with context "subfolder" recurses with context null
        // and gives "vars.css".
        Path imprt = toForwardSlashPath(importPath);
        Path ctx = (contextPath != null) ? toForwardSlashPath(contextPath) : null;

        // Absolute paths are only warned about; processing continues with them unchanged.
        if (imprt.startsWith(PATH_SEPARATOR) || imprt.startsWith("\\")) {
            LOG.warnf("Relative paths only. The following import is not a relative path: %s", importPath);
        }

        // Normalizing drops "." elements and collapses "a/../b.css" to "b.css" before the branches
        // below inspect the first element.
        imprt = imprt.normalize();

        // With no context, a leading ".." leaves the theme: one remaining element, as in
        // "../vars.css", is kept, while for longer paths the first element is taken as a theme
        // folder and removed.
        if (imprt.startsWith("..") && ctx == null) {
            imprt = Path.of("../").relativize(imprt);
            int nameCount = imprt.getNameCount();
            if (nameCount == 1) {
                imprt = imprt.subpath(0, nameCount);
            } else if (nameCount > 1) {
                imprt = imprt.subpath(1, nameCount);
            }
        } else if (imprt.startsWith("..") && (ctx != null)) {
            // Inside a context folder, each leading ".." climbs one folder of the context;
            // climbing past the top gives a null context.
            return getFileKey(Path.of("..").relativize(imprt), ctx.getParent());
        } else if (imprt.startsWith(".")) {
            return getFileKey(Path.of(".").relativize(imprt), ctx);
        } else if (ctx != null) {
            imprt = ctx.resolve(imprt);
        }

        return toForwardSlashPath(imprt).toString();
    }

    /**
     * Decides which theme an import path refers to. Examples: "./x.css" returns callingTheme at
     * once. "../dark/vars.css" with no context returns "dark". "../vars.css" leaves only one
     * element, so it returns callingTheme. With context "subfolder", "../../dark/v.css" first
     * climbs to the theme root, then leaves it, and returns "dark".
     */
    static String getThemeName(Path importPath, String callingTheme, Path contextPath) {
        Path imprt = toForwardSlashPath(importPath);
        Path ctx = (contextPath != null) ? toForwardSlashPath(contextPath) : null;

        if (imprt.startsWith(PATH_SEPARATOR) || imprt.startsWith("\\")) {
            LOG.warnf("Relative paths only. The following import is not a relative path: %s", importPath);
        }

        if (imprt.startsWith("./") || imprt.startsWith(".\\")) {
            return callingTheme;
        }

        Path norm = imprt.normalize();

        boolean leftTheme = false;
        while (norm.startsWith("..")) {
            norm = Path.of("..").relativize(norm);
            // Leaving the theme is counted only for a ".." met when no context folder remains to
            // climb out of.
            leftTheme = leftTheme || ctx == null;
            ctx = (ctx == null) ? null : ctx.getParent();
        }
        if (ctx != null) {
            norm = ctx.resolve(norm);
        }

        // A path that stays inside the theme, such as "vars.css" or "subfolder/file.css", keeps the calling theme.
        if (leftTheme && norm.getNameCount() > 1) {
            return norm.getName(0).toString();
        } else {
            return callingTheme;
        }
    }

    private static Path getRawImport(String imp) {
        String quotePattern = getQuotePattern(imp);
        return Paths.get(StringUtils.substringBetween(imp, quotePattern, quotePattern));
    }

    /**
     * Returns each full matched declaration text, in source order.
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
     * Removes the declarations but keeps the text around them, including the line breaks that
     * followed.
     */
    private static String getEverythingButImportDeclarations(String css) {
        return css.replaceAll(IMPORT_PATTERN, "");
    }

    private static String removeComments(String css) {
        return css.replaceAll(COMMENT_PATTERN, "");
    }

    /**
     * Collapses every run of whitespace, including line breaks, into one space rather than
     * removing it. For example, "a {\n  b;\n}" becomes "a { b; }".
     */
    private static String minify(String css) {
        return css
            .replaceAll("\\s+", " ")
            .replace("\r\n", " ");
    }

    private static String getQuotePattern(String imp) {
        //check single quote
        return imp.contains("'") ? "'" : "\"";
    }

    /**
     * Bundled themes come first, in ALL_BUNDLED_THEMES order, and the rest follow in
     * case-sensitive String order. For example, ["zeta", "dark", "Alpha", "light"] sorts to light,
     * dark, Alpha, zeta.
     */
    private static int sort(String theme1, String theme2) {
        boolean o1IsIa = ALL_BUNDLED_THEMES.contains(theme1);
        boolean o2IsIa = ALL_BUNDLED_THEMES.contains(theme2);

        if (o1IsIa && o2IsIa) {
            return ALL_BUNDLED_THEMES.indexOf(theme1) - ALL_BUNDLED_THEMES.indexOf(theme2);
        } else if (o1IsIa) {
            return -1;
        } else if (o2IsIa) {
            return 1;
        } else {
            return theme1.compareTo(theme2);
        }

    }

    /**
     * Cached result per theme; NULLED has null CSS and is private, so getTheme returns empty for
     * it and getThemesList hides it.
     */
    private record ThemeData(String entryPoint, String rawEntryCss, String computedCss, boolean isPrivate) {
        public static final ThemeData NULLED = new ThemeData(null, null, null, true);
    }

    /** Converts all `\` separators to `/` and creates a new {@link Path} from that string, so that mixed
     * separators are handled consistently by the Java path APIs. */
    private static Path toForwardSlashPath(Path path) {
        return Path.of(replaceBackslash(path.toString()));
    }

    /** Replaces every backslash with the '/' path separator. */
    private static String replaceBackslash(String path) {
        return path.replace("\\", "/");
    }

    /**
     * Maps overrides-light to "light" and overrides-dark to "dark", the entries those resources
     * compile into; every other name is returned unchanged.
     */
    private static String getThemeToProcess(String themeName) {
        String themeToProcess = themeName;
        if (themeName.equals(OVERRIDES_LIGHT)) {
            themeToProcess = "light";
        } else if (themeName.equals(OVERRIDES_DARK)) {
            themeToProcess = "dark";
        }

        return themeToProcess;
    }
}
