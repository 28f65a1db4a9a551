/*
 * Manages CSS themes under the "themes" asset folder and turns an entry theme into one flattened
 * stylesheet. setup unpacks the bundled themes archive into the folder, backing up an older layout
 * first. The base manager then caches each file's text, keyed by its full path. getTheme takes the
 * entry file assetPath/<name>.css, strips its comments and inlines relative @import files depth
 * first, tracking a chain of visited paths to stop cycles. It then appends the entry's own rules
 * and collapses whitespace. Results are memoized per theme name and rebuilt in onCacheChanged.
 * When the dev res-path system property is set, themes are instead read from that folder on every
 * request.
 */
package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.ThemeManager;
import com.garvozo.perspective.gateway.assets.AbstractAssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ThemeManagerImpl extends AbstractAssetManager<String, String> implements ThemeManager {
    private static final String IMPORT_PATTERN = "((@import)\\s*(\"(.*?)\"|\'(.*?)\');)";
    /**
     * Matches each block comment non-greedily and across line breaks, so two comments with rules
     * between them are removed separately and the rules are kept.
     */
    private static final String COMMENT_PATTERN = "/\\*[\\s\\S]+?\\*/";
    private static final String BACKUP_FOLDER = ".backup";
    private static final String PATH_SEPARATOR = File.separator;
    /**
     * Matched against what follows "<assetPath><separator>" in a key. Since neither \w nor - can
     * match a separator, only files directly in the folder pass. A name needs at least two word
     * characters and at most one run of hyphens, so "dark-cool.css" passes but "a.css" and
     * "a-b-c.css" don't.
     */
    private static final String FILE_NAME_PATTERN = "\\w+\\-*\\w+\\.css$";
    /**
     * setup writes a bundled theme with one of these names only when its file is missing, so an
     * existing copy is kept as it is.
     */
    private static final Set<String> iaThemes = new HashSet<>(Arrays.asList("light", "light-cool", "light-warm",
            "dark", "dark-cool", "dark-warm"));
    static final List<String> RESERVED_THEMES = List.of("light", "dark");
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "ThemeManager");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "themes");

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
    /**
     * System property naming a folder of theme sources. While it is set, isDev is true and theme
     * files are read from that folder instead of from the cache.
     */
    private static final String THEME_DEV_RES_PATH_KEY = "res.path.com.garvozo.perspective.themes";

    /**
     * Holds processed, minified css per theme name. getTheme reads and fills it under the cache
     * lock, and onCacheChanged refreshes it.
     */
    private final Map<String, String> themeCache = new HashMap<>();

    public ThemeManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        super(perspectiveContext, "themes");
    }

    @Override
    public void setup() {
        // The archive is named after the asset folder, so a folder ".../themes" looks for
        // "themes.zip" through this class's class loader. A missing resource makes orElseThrow
        // throw, and the catch logs that as a setup failure.
        String asset = FilenameUtils.getBaseName(assetPath.toString());
        String archive = String.format("%s.zip", asset);

        log.tracef("Extracting '%s'", archive);

        try (ZipInputStream zis = new ZipInputStream(Optional.of(this)
                .map(Object::getClass)
                .map(Class::getClassLoader)
                .map(classLoader -> classLoader.getResourceAsStream(archive))
                .orElseThrow()))
        {
            // The folder is created and checked for an old layout before any entry is written, so
            // the backup holds only files that were there before.
            Files.createDirectories(assetPath);
            performUpgradeCheckAndBackup();
            for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                // Strips a leading separator, then the archive's top folder name and any separators
                // after it, so "themes/dark.css" lands at assetPath/"dark.css".
                String name = StringUtils.stripStart(StringUtils.removeStart(StringUtils.removeStart(zipEntry.getName(), PATH_SEPARATOR), asset), "/\\");
                Path pathTo = assetPath.resolve(name);

                // Directories are created as needed. A file entry is always copied unless its name
                // without ".css" is a bundled theme and the file already exists. For example, an
                // existing "dark.css" is kept, while "dark/base.css" is always written.
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(pathTo);
                } else if (!iaThemes.contains(StringUtils.removeEnd(name, ".css")) || !Files.exists(pathTo)) {
                    // Don't recopy our themes that already exist.
                    copyInputStreamToPath(zis, pathTo);
                }
                // Closing each entry before getNextEntry moves the stream on to the next entry's
                // data.
                zis.closeEntry();
            }
        } catch (Exception e) {
            // Any failure, including a missing archive or an I/O error, is logged and not
            // rethrown, and files extracted before the failure stay in place.
            log.error("Setup failed", e);
        }
    }

    /**
     * The folder counts as an older layout when neither a "dark" nor a "light" subfolder exists,
     * and that also holds for a newly created empty folder.
     */
    protected void performUpgradeCheckAndBackup() throws IOException {
        Path darkPath = assetPath.resolve("dark");
        Path lightPath = assetPath.resolve("light");

        // Each backup goes in its own timestamp-named subfolder of .backup. The copy filter skips
        // anything named .backup, so earlier backups aren't copied into the new one.
        Path backupPath = assetPath.resolve(BACKUP_FOLDER);

        if (!Files.isDirectory(darkPath) && !Files.isDirectory(lightPath)) {
            // If the folders aren't present, this is an older layout. Copy everything to a
            // backup folder and delete everything outside of it.
            Path backupFolderPath = backupPath.resolve(new SimpleDateFormat("yyyyMMdd-kkm").format(new Date()));

            // Backup all themes to a backup folder
            FileUtils.copyDirectory(assetPath.toFile(), backupFolderPath.toFile(), file -> !file.getName().equals(BACKUP_FOLDER));

            // Clean out the themes folder.
            cleanThemesFolder();
        }
    }

    /**
     * Deletes only regular files at the folder's top level and leaves subfolders, .backup
     * included. A null listing, meaning the folder is unreadable or not a directory, deletes
     * nothing.
     */
    private void cleanThemesFolder() throws IOException {
        File[] files = assetPath.toFile().listFiles();

        if (files != null) {
            for (File file : files) {
                // If is a file that is not part of a backup, delete
                if (!BACKUP_FOLDER.equals(file.getName()) && !file.isDirectory()) {
                    FileUtils.forceDelete(file);
                }
            }
        }
    }

    private Optional<String> getDevTheme(String themeName) {
        // getTheme calls this only after isDev has found the property set, so resPath is not null
        // here.
        String resPath = System.getProperty(THEME_DEV_RES_PATH_KEY);
        Path contextPath = Paths.get(resPath);
        Path themeEntry = contextPath.resolve(themeName + ".css").toAbsolutePath();

        if (Files.exists(themeEntry)) {
            try {
                String entryCss = Files.readString(themeEntry);
                StringBuilder builder = new StringBuilder(2096);
                String sanitizedCss = removeComments(entryCss);
                List<String> imports = getAllImportsDeclarations(sanitizedCss);

                // All css not associated with an import
                String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

                // Each import starts a new dependency chain holding the entry file. Top-level
                // imports resolve against the res-path folder, while nested ones resolve against
                // their own file's folder.
                for (String imp : imports) {
                    List<String> dependencyChain = new ArrayList<>();
                    dependencyChain.add(themeEntry.toString());
                    Path resolved = getResolvedImportPath(getRawImport(imp), contextPath);

                    // An import whose resolved file doesn't exist is skipped without a log
                    // message.
                    if (Files.exists(resolved)) {
                        String contents = Files.readString(resolved);
                        String processed = processThemeInternal(
                                themeEntry.getFileName().toString(),
                                contents,
                                getContextPath(resolved),
                                dependencyChain);
                        builder.append(processed);
                    }
                }
                // The entry's own rules go after all imported css, so at equal specificity they
                // override what they import.
                builder.append(remainingTheme);

                String theme = minify(builder.toString());

                return Optional.of(theme);
            } catch (IOException e) {
                throw new RuntimeException("Failed reading dev css entry file %s!");
            }
        }

        // Reached only when the entry file is missing, and dev mode then fails the request instead
        // of falling back to cached themes.
        throw new RuntimeException(
                String.format("Theme entry file not found at %s!  Verify exists, " +
                        "or use production themes by removing the res.path flag for perspective.",
                        themeEntry.toString()));
    }

    @Override
    public Optional<String> getTheme(String themeName) {
        // Turns the name into its entry file's cache key, so "dark" becomes
        // "<assetPath><separator>dark.css".
        String key = themeNameToEntryPoint(themeName);

        // Hold the cache lock so a theme isn't processed while the
        // cache is being modified.
        synchronized (cacheLock) {
            Map<String, String> cache = getCache();

            // A theme is served only when its entry file is in the cache, even in dev mode.
            // Otherwise the method falls through to empty.
            if (cache.containsKey(key)) {
                if (isDev()) {
                    // Dev mode skips themeCache, so edits in the res-path folder show up on the
                    // next request.
                    return getDevTheme(themeName);
                }

                if (themeCache.containsKey(themeName)) {
                    return Optional.of(themeCache.get(themeName));
                }

                // The first request for a theme processes it from the cached file contents, using
                // the entry file's folder as the import context, and memoizes the result.
                String theme = processTheme(themeName,
                        cache.get(key),
                        getContextPath(Paths.get(key)));
                themeCache.put(themeName, theme);

                return Optional.of(theme);
            }
        }

        return Optional.empty();
    }

    @Override
    public List<String> getThemesList() {
        // For example, "<assetPath>/dark-cool.css" gives "dark-cool" and
        // "<assetPath>/dark/base.css" is left out. The result is sorted by name.
        return getCache().keySet().stream()
                // Only get css files that are at the root and not in a sub directory.
                .filter(k -> k.matches(Pattern.quote(assetPath.toString().concat(PATH_SEPARATOR))
                                .concat(FILE_NAME_PATTERN)))
                .map(k -> StringUtils.removeEnd(k, ".css"))
                .map(k -> StringUtils.removeStart(k, assetPath.toString().concat(PATH_SEPARATOR)))
                .sorted()
                .collect(Collectors.toList());
    }

    // region AssetManager implementation

    @Override
    @Nonnull
    protected Optional<String> generateKey(@Nonnull Path path) {
        // Keys are the full path text. themeNameToEntryPoint and getThemeInternal rebuild this
        // text to look files up, so all three must produce the same string form.
        return Optional.of(path.toString());
    }

    @Override
    @Nonnull
    protected Optional<String> parseValue(@Nonnull Path path) {
        try {
            // Files.readString decodes as UTF-8 and throws on malformed input, which is logged and
            // leaves that file uncached.
            return Optional.of(Files.readString(path));
        } catch (Exception e) {
            log.errorf("Unable to parse theme at path %s", path.toString(), e);
            return Optional.empty();
        }
    }

    @Override
    protected void onCacheChanged() {
        Map<String, String> cache = getCache();

        // Memoized themes whose entry file has left the cache are dropped first, so the rebuild
        // below never receives a null entry.
        themeCache.keySet().removeIf(themeName -> !cache.containsKey(themeNameToEntryPoint(themeName)));
        // Every remaining memoized theme is then rebuilt from the new cache contents, and themes
        // never requested stay unbuilt. Only values of existing keys are replaced here; adding or
        // removing keys inside this forEach would break the iteration.
        themeCache.forEach((themeName, val) -> {
            String key = themeNameToEntryPoint(themeName);
            themeCache.put(themeName, processTheme(themeName, cache.get(key), getContextPath(Paths.get(key))));
        });
    }

    private String processTheme(String themeName, String css, Path contextPath) {
        StringBuilder builder = new StringBuilder();
        String sanitizedCss = removeComments(css);
        List<String> imports = getAllImportsDeclarations(sanitizedCss);

        // All css not associated with an import
        String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

        for (String imp : imports) {
            List<String> dependencyChain = new ArrayList<>();
            // Each top-level import gets a new chain seeded with the entry file, so two sibling
            // imports of the same file are both included and not treated as a cycle.
            dependencyChain.add(themeNameToEntryPoint(themeName));

            Path resolved = getResolvedImportPath(getRawImport(imp), contextPath);
            // getThemeInternal has already inlined the import's own imports and stripped its
            // comments, so the processThemeInternal call below finds no import declarations left
            // to expand.
            Optional<String> importCss = getThemeInternal(resolved, dependencyChain);

            importCss.ifPresent(s ->
                    builder.append(processThemeInternal(
                            themeName, s, getContextPath(resolved), dependencyChain)));
        }
        builder.append(remainingTheme);

        return minify(builder.toString());
    }

    /**
     * Strips comments, inlines each import whose resolved path isn't in the chain yet, then
     * appends the file's own rules. The chain is shared through the whole recursion and paths are
     * only added, never removed, so any path reached twice under one top-level import counts as a
     * cycle. fileName is used only in the cycle log message.
     */
    private String processThemeInternal(String fileName, String css, Path contextPath, List<String> dependencyChain ) {
        boolean hasCycle = false;
        StringBuilder builder = new StringBuilder();
        String sanitizedCss = removeComments(css);
        List<String> imports = getAllImportsDeclarations(sanitizedCss);

        // Only concerned with import cycles.  If a cycle is detected, ignore the remaining imports.
        String remainingTheme = getEverythingButImportDeclarations(sanitizedCss);

        for (String imp : imports) {
            // After the first cycle, later imports in this file are skipped, though the file's own
            // rules are still appended.
            if (hasCycle) continue;

            Path resolved = getResolvedImportPath(getRawImport(imp), contextPath);

            if (!hasCycle(dependencyChain, resolved.toString())) {
                // The path is recorded before recursing, so a deeper file importing back to it is
                // caught.
                dependencyChain.add(resolved.toString());

                Optional<String> importCss = getThemeInternal(resolved, dependencyChain);

                importCss.ifPresent(s ->
                        builder.append(processThemeInternal(
                                fileName,
                                s,
                                getContextPath(resolved),
                                dependencyChain)));

            } else {
                hasCycle = true;

                // The message names the import and the importing file's path relative to the asset
                // folder.
                log.errorf("Circular import detected. '%s' in '%s'.  Resource will be excluded.", imp,
                        StringUtils.removeStart(contextPath.toString().concat(PATH_SEPARATOR).concat(fileName),
                                assetPath.toString()));
            }
        }

        // Blank remaining css adds nothing, so a file made only of imports contributes just their
        // content.
        if (StringUtils.isNotBlank(remainingTheme)) {
            builder.append(remainingTheme);
        }

        return builder.toString();
    }

    @Override
    protected CopyOption[] copyOptions(@Nonnull byte[] existingAssetDigest,
                                       @Nonnull byte[] currentExistingAssetDigest) {

        // REPLACE_EXISTING is returned only when a previous digest exists and equals the digest of
        // the file now on disk, byte for byte. Otherwise no options are returned, so the copy
        // doesn't ask to replace the target.
        final boolean currentDigestMatchesExpected = Arrays.equals(existingAssetDigest, currentExistingAssetDigest);
        return (existingAssetDigest != null && currentDigestMatchesExpected)
                ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING}
                : new CopyOption[0];
    }

    // endregion

    private boolean isDev() {
        // The property is read on each call, so setting or clearing it changes behaviour without
        // rebuilding this manager.
        return System.getProperty(THEME_DEV_RES_PATH_KEY) != null;
    }

    /*
     * Processes the css at the given path, using the file's parent folder as the context
     * for its import declarations.  For example if this file
     * "path/to/data/folder/my-cool-theme.css" imports "./my-other-theme.css", its context
     * for its import declarations is "path/to/data/folder/".
     */
    private Optional<String> getThemeInternal(Path fullPath, List<String> dependencyChain) {
        // In dev mode the file is read from disk even when it isn't in the cache; otherwise only
        // cached contents are used.
        Map<String, String> cache = getCache();

        if (cache.containsKey(fullPath.toString()) || isDev()) {
            String fileName = fullPath.getFileName().toString();
            String css = null;

            if (isDev()) {
                if (Files.exists(fullPath)) {
                    try {
                        css = Files.readString(fullPath, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        // A dev-mode read failure is logged, and the import is dropped instead of
                        // failing the whole theme.
                        log.warnf("Failed reading theme file from %s!", fullPath, e);
                    }
                } else {
                    log.warnf("Could not read dev theme file %s, theme will not be correct!", fullPath);
                }
            } else {
                css = cache.get(fullPath.toString());
            }

            if (css != null) {
                // The file's own folder becomes the context for its nested imports.
                return Optional.of(processThemeInternal(fileName, css, getContextPath(fullPath), dependencyChain));
            }
        }

        return Optional.empty();
    }

    private Path getResolvedImportPath(Path importPath, Path contextPath) {
        String resolved = "";

        // Only relative import paths are resolved.
        if (!importPath.isAbsolute()) {
            resolved = contextPath.resolve(importPath).normalize().toString();
        } else {
            log.warnf("Relative paths only.  The following import is not a relative path: %s", importPath);
        }

        // An absolute import comes back as an empty path. A relative one is resolved and
        // normalized, so "../base/core.css" from ".../themes/dark" gives
        // ".../themes/base/core.css".
        return Paths.get(resolved);
    }

    private Path getRawImport(String imp) {
        String quotePattern = getQuotePattern(imp);

        // Takes the text between the first two quote marks, so "@import './base.css';" gives
        // "./base.css".
        return Paths.get(StringUtils.substringBetween(imp, quotePattern, quotePattern));
    }

    private String themeNameToEntryPoint(String themeName) {
        // Uses the same separator and ".css" suffix as the keys generateKey builds, so lookups can
        // hit.
        return assetPath.toString().concat(PATH_SEPARATOR).concat(themeName).concat(".css");
    }

    private List<String> getAllImportsDeclarations(String css) {
        List<String> imports = new ArrayList<>();
        Matcher importMatcher = Pattern.compile(ThemeManagerImpl.IMPORT_PATTERN).matcher(css);

        while (importMatcher.find()) {
            // Keeps whole declarations, quotes and semicolon included, for getRawImport to take
            // apart later.
            imports.add(importMatcher.group());
        }

        return imports;
    }

    private String getEverythingButImportDeclarations(String css) {
        return css.replaceAll(ThemeManagerImpl.IMPORT_PATTERN, "");
    }

    private String removeComments(String css) {
        return css.replaceAll(ThemeManagerImpl.COMMENT_PATTERN, "");
    }

    private String minify(String css) {
        // Collapses every whitespace run, newlines included, to a single space; no other css is
        // rewritten.
        return css.replaceAll("\\s+", " ").replaceAll("\r\n", " ");
    }

    private Path getContextPath(Path path) {
        // Returns null for a path with no parent, such as a bare file name.
        return path.getParent();
    }

    /**
     * Compares by exact path text. Resolved import paths are normalized first, so "./a.css" and
     * "b/../a.css" from the same folder compare equal.
     */
    private boolean hasCycle(List<String> paths, String importPath) {
        return paths.contains(importPath);
    }

    private String getQuotePattern(String imp) {
        // Any single quote anywhere in the declaration selects single quotes; otherwise double
        // quotes are used.
        return imp.contains("'") ? "'" : "\"";
    }
}
