/*
 * Loads each icon library file from the "icons" asset folder, keyed by its file name without
 * extension, and caches both the icon ids found in it and its full text. Files whose names start
 * with a dot are filtered out before parsing. parseValue reads each file once, parses the bytes as
 * XML to collect ids, and keeps the same bytes as a UTF-8 string. getLibraries lists the ids for
 * each library, and getLibrary returns the raw text. Digest lookups pass straight through to the
 * base asset manager.
 */
package com.garvozo.perspective.gateway.assets.icons;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.perspective.gateway.api.IconManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.assets.AbstractAssetManager;

import java.io.ByteArrayInputStream;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link IconManager} using the asset manager abstraction. Caches parsed icon libraries
 * together with a copy of the raw library text.
 */
public class IconManagerImpl extends AbstractAssetManager<String, IconManagerImpl.IconLibrary> implements IconManager {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "IconManager");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "icons");

    /**
     * IconLibraryConfig is both the config class and the route schema, and extra data files may
     * travel with a library's config.
     */
    public static final ResourceTypeMeta<IconLibraryConfig> RESOURCE_TYPE_META = ResourceTypeMeta.newBuilder(IconLibraryConfig.class)
        .resourceType(RESOURCE_TYPE)
        .categoryName("Icons")
        .buildRouteDelegate(builder ->
                                builder.openApiGroupName("Perspective")
                                    .openApiTagName("config-perspective-icons")
                                    .configSchema(IconLibraryConfig.class)
                                    .supportsExtraDataFiles(true))
        .build();

    public IconManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        // Static fields are initialised when the class loads, so the filter is already set when
        // this constructor hands it to the base manager.
        super(perspectiveContext, "icons", TEMP_FILE_FILTER);
    }

    /**
     * Rejects any file whose name starts with a dot, such as ".draft.svg", and accepts every other
     * name.
     */
    private static final FileFilter TEMP_FILE_FILTER = (file) -> !file.getName().startsWith(".");


    @Nonnull
    private static Optional<Node> getIdNode(NamedNodeMap namedNodeMap) {
        // Empty when the attribute map holds nothing named "id".
        return Optional.ofNullable(namedNodeMap.getNamedItem("id"));
    }


    /**
     * Nodes with no attribute map, such as text and comment nodes, are dropped, and so are
     * elements without an id. For root children <symbol id="home"/>, a whitespace text node and
     * <g/>, the result is ["home"].
     */
    @Nonnull
    private static List<String> mapNodesToIds(@Nonnull NodeList nodeList) {
        // Walks the NodeList by index and collects the "id" attribute of each node that has one
        return IntStream.range(0, nodeList.getLength())
                .mapToObj(nodeList::item)
                .map(Node::getAttributes)
                .map(Optional::ofNullable)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IconManagerImpl::getIdNode)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Node::getTextContent)
                .collect(Collectors.toList());
    }


    // region AssetManager implementation

    @Override
    @Nonnull
    protected Optional<String> generateKey(@Nonnull Path path) {
        // Uses the file name without its extension as the library key, so "material.svg" becomes
        // "material", and two files differing only in extension map to the same key.
        return Optional.ofNullable(FilenameUtils.getBaseName(path.getFileName().toString()));
    }

    @Override
    @Nonnull
    protected Optional<IconManagerImpl.IconLibrary> parseValue(@Nonnull Path path) {
        try {
            // Reading the bytes once means the XML parse and the stored raw text come from
            // identical content.
            final byte[] fileBytes = Files.readAllBytes(path);

            // The factory comes from the platform's XML helper. Malformed XML makes parse throw,
            // and the catch below turns that into an empty result.
            DocumentBuilderFactory factory = XMLUtil.createSafeDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(fileBytes));

            // Icon ids are taken only from the direct children of the document's root element. If
            // that node is missing, the library is still cached with an empty name list.
            return Optional.of(
                    new IconLibrary(
                            Optional.of(document)
                                    .map(Document::getDocumentElement)
                                    .map(Node::getChildNodes)
                                    .map(IconManagerImpl::mapNodesToIds)
                                    .orElseGet(Collections::emptyList),
                            new String(fileBytes, StandardCharsets.UTF_8),
                            path));
        } catch (Exception e) {
            // Any read or parse failure is logged with its cause, and the file gets no cached
            // value.
            log.errorf("Unable to parse icon library at path %s", path.toString(), e);
            return Optional.empty();
        }
    }
    // endregion


    // region IconManager implementation
    @Nonnull
    @Override
    public Map<String, List<String>> getLibraries() {
        // Maps each library key to a fresh copy of its icon ids. The keys come from a map's key
        // set, so toMap never meets a duplicate.
        return getCache().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().getIconNames()));
    }

    /**
     * Exposes the base manager's digest copy unchanged.
     */
    public Optional<JsonObject> digests(){
        return getDigestCopy();
    }

    @Nonnull
    @Override
    public Optional<String> getLibrary(@Nullable String libraryName) {
        // Returns the library text as read from disk and decoded as UTF-8, or empty when no
        // library has that key.
        return getCachedValue(libraryName)
                .map(IconManagerImpl.IconLibrary::getRawLibrary);
    }

    /**
     * Uses the same library key that getLibraries and getLibrary use.
     */
    public Optional<String> getLibDigest(String libraryKey) {
        return getDigestFor(libraryKey);
    }

    // endregion


    static class IconLibrary {
        /**
         * Holds one parsed library: its ids, its full text and the file it came from. The id list
         * is copied both on the way in and on the way out, so neither the parser's list nor a
         * caller's list can change it.
         */
        private final List<String> iconNames;
        private final String rawLibrary;

        private final Path sourcePath;

        IconLibrary(@Nonnull List<String> iconNames, @Nonnull String rawLibrary, @Nonnull Path sourcePath) {
            this.iconNames = new ArrayList<>(iconNames);
            this.rawLibrary = rawLibrary;
            this.sourcePath = sourcePath;
        }

        List<String> getIconNames() {
            return new ArrayList<>(this.iconNames);
        }

        String getRawLibrary() {
            return this.rawLibrary;
        }

        public Path getSourcePath() {
            return sourcePath;
        }
    }
}
