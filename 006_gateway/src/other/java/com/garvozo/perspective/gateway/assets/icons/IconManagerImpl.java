/*
 * Keeps an in-memory index of Perspective icon libraries, each a resource holding an
 * IconLibraryConfig and the SVG data file it names. setup registers the resource type and
 * publishes the libraries bundled on the classpath as system resources. migrate hands asset files
 * to IconMigrator. The resource handler callbacks parse each library's SVG into its icon ids, raw
 * text and a Base64 SHA-256 hash, and keep the result in a concurrent cache keyed by resource
 * name. The public lookups only read that cache, so a library is visible there only after its
 * resource has been decoded and parsed.
 */
package com.garvozo.perspective.gateway.assets.icons;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.IconManager;
import com.garvozo.perspective.gateway.api.PerspectiveContext;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IconManagerImpl extends NamedResourceHandler<IconLibraryConfig> implements IconManager {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("IconManager");
    /**
     * Libraries shipped on the classpath as icons/<name>.svg. Set.of has no fixed iteration order,
     * so they are published in no particular order.
     */
    private static final Set<String> BUNDLED_LIBRARIES = Set.of(
        // @formatter:off
        "ignition",
        "material",
        "symbol_mimic",
        "symbol_p&id",
        "symbol_simple"
        // @formatter:on
    );

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "icons");

    /**
     * Also used by IconMigrator to encode its configs. Extra data files are enabled because each
     * library carries its SVG as a data file beside the encoded config.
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

    private final PerspectiveContext perspectiveContext;
    /**
     * Library name to parsed library. It is written only by the resource callbacks through compute
     * and remove, and read by the lookup methods while those callbacks may be updating it.
     */
    private final Map<String, IconLibrary> cache = new ConcurrentHashMap<>();

    public IconManagerImpl(@Nonnull PerspectiveContext perspectiveContext) {
        super(perspectiveContext.getGatewayContext(), RESOURCE_TYPE_META);
        this.perspectiveContext = perspectiveContext;
    }

    public void migrate() throws MigrationException {
        new IconMigrator(perspectiveContext).migrate();
    }

    public void setup() {
        configManager.getResourceTypeMetaRegistry().register(RESOURCE_TYPE_META);
        configManager.addSystemResources(
            BUNDLED_LIBRARIES.stream()
                .map(iconLibrary -> {
                    ResourceBuilder builder = Resource.newBuilder()
                            .setApplicationScope(1)
                            .setResourceCollectionName("system")
                            .setResourcePath(RESOURCE_TYPE.subPath(iconLibrary))
                            .setDocumentation("The %s icon library for Perspective.".formatted(iconLibrary));

                    // The file name given to the config matches the key used with putData below,
                    // so computeLibraryAndCache can find the bytes again.
                    RESOURCE_TYPE_META.getCodec().encode(new IconLibraryConfig(iconLibrary + ".svg"), builder);

                    LOG.tracef("Extracting '%s'", iconLibrary);

                    // If the classpath entry is missing, getResourceAsStream returns null, the
                    // Optional turns empty and orElseThrow throws. The catch logs it, and only
                    // that library is left out of the system resources.
                    try (InputStream svgResource = Optional.of(this)
                             .map(Object::getClass)
                             .map(Class::getClassLoader)
                             .map(classLoader -> classLoader.getResourceAsStream("icons/%s.svg".formatted(iconLibrary)))
                             .orElseThrow()) {
                        builder.putData(iconLibrary + ".svg", ImmutableBytes.fromStream(svgResource));
                        return Optional.of(builder.build());
                    } catch (Exception e) {
                        LOG.errorf("Setup of icon library %s failed", iconLibrary, e);
                        return Optional.<Resource>empty();
                    }
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList()
        );
    }

    @Nonnull
    private static Optional<Node> getIdNode(NamedNodeMap namedNodeMap) {
        return Optional.ofNullable(namedNodeMap.getNamedItem("id"));
    }

    @Nonnull
    private static List<String> mapNodesToIds(@Nonnull NodeList nodeList) {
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
            .toList();
    }

    @Override
    protected void onInitialResources(List<DecodedResource<IconLibraryConfig>> decodedResources) {
        // Each resource is parsed on its own. One that fails yields null from compute, which
        // leaves no cache entry for that name.
        decodedResources.forEach(res -> cache.compute(res.name(), (name, existing) -> computeLibraryAndCache(name, res)));
    }

    @Override
    protected void onResourceAdded(DecodedResource<IconLibraryConfig> res) {
        cache.compute(res.name(), (name, existing) -> computeLibraryAndCache(name, res));
    }

    @Override
    protected void onResourceUpdated(ModifiedResource<IconLibraryConfig> res) {
        // The old name is removed first so a renamed library does not leave its previous entry
        // behind. If the new content fails to parse, no entry remains under either name.
        cache.remove(res.oldResource().name());
        cache.compute(res.name(), (name, existing) -> computeLibraryAndCache(name, res.newResource()));
    }

    @Override
    protected void onResourceRemoved(DecodedResource<IconLibraryConfig> removedResource) {
        cache.remove(removedResource.name());
    }

    @Override
    protected void onResourcesUpdated(List<DecodedResource<IconLibraryConfig>> decodedResources) {
        decodedResources.forEach(res -> cache.compute(res.name(), (name, existing) -> computeLibraryAndCache(name, res)));
    }

    /**
     * It does not write to the cache itself. The caller's compute stores the returned value, and a
     * null return means the library is absent from every lookup.
     */
    private IconLibrary computeLibraryAndCache(@Nonnull String name, @Nonnull DecodedResource<IconLibraryConfig> res) {
        final byte[] iconBytes;
        try {
            // Throws, and so returns null, when the named data file is absent from the resource.
            iconBytes = res.resource().getData(res.config().svgFileName()).orElseThrow().getBytes();
        } catch (Exception e) {
            LOG.errorf("Icon library %s is missing its SVG file", name);
            return null;
        }
        try {
            // This decoded text is what getLibrary serves, while the hash below is taken over the
            // stored bytes themselves.
            final String rawLibrary = new String(iconBytes, StandardCharsets.UTF_8);
            final DocumentBuilderFactory factory = XMLUtil.createSafeDocumentBuilderFactory();
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.parse(new InputSource(new StringReader(rawLibrary)));

            // Icon ids are taken only from direct children of the document's root element, so
            // nested elements and nodes without an id attribute are not listed.
            return new IconLibrary(
                Optional.of(document)
                    .map(Document::getDocumentElement)
                    .map(Node::getChildNodes)
                    .map(IconManagerImpl::mapNodesToIds)
                    .orElseGet(Collections::emptyList),
                rawLibrary,
                Base64.encodeBytes(DigestUtils.sha256(iconBytes))
            );
        } catch (Exception e) {
            LOG.errorf("Unable to parse %s icon library", name, e);
            return null;
        }
    }

    @Override
    @Nonnull
    public Map<String, List<String>> getLibraries() {
        // Built fresh on each call. iconNames hands out copies, so callers can change the result
        // without touching the cache.
        return cache.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().iconNames()));
    }

    /**
     * Always present. It maps each cached library name to its Base64 SHA-256 hash and is an empty
     * object when nothing is cached.
     */
    public Optional<JsonObject> digests() {
        final JsonObject json = new JsonObject();
        cache.forEach((key, value) -> json.addProperty(key, value.b64EncodedHash()));
        return Optional.of(json);
    }

    @Override
    @Nonnull
    public Optional<String> getLibrary(@Nullable String libraryName) {
        // ConcurrentHashMap rejects null keys
        if (libraryName == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(cache.get(libraryName)).map(IconLibrary::rawLibrary);
    }

    public Optional<String> getLibDigest(String libraryKey) {
        // Empty when no parsed library is cached under that key.
        return Optional.ofNullable(cache.get(libraryKey)).map(IconLibrary::b64EncodedHash);
    }

    /**
     * Parsed form of one library: its icon ids in document order, the SVG text, and the Base64
     * SHA-256 of the stored bytes.
     */
    public record IconLibrary(List<String> iconNames, String rawLibrary, String b64EncodedHash) {

        public List<String> iconNames() {
            // A new ArrayList on every call, so callers get a mutable list independent of the
            // stored one.
            return new ArrayList<>(iconNames);
        }
    }
}
