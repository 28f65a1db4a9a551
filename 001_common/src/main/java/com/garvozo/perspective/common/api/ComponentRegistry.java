/*
 * Keeps a concurrent map of component descriptors keyed by id, seeded at construction from JSON
 * definition resources. Each parsed component becomes a descriptor through the overridable
 * buildDescriptor and enters the map through registerComponent, the same path later callers use.
 * Every add, overwrite or actual removal notifies all listeners, which get no payload and must
 * re-read the map.
 */
package com.garvozo.perspective.common.api;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.DefaultPropJsonFileParser;
import com.garvozo.perspective.common.PerspectiveModule;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

public class ComponentRegistry {

    /**
     * Keys are descriptor ids, so a second descriptor with the same id replaces the first.
     */
    private final Map<String, ComponentDescriptor> componentRegistry;
    private final Set<ComponentRegistryListener> listeners;
    private final LoggerEx log = PerspectiveModule.getLogger("ComponentRegistry");
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    static final Type SET_TYPE = new TypeToken<Set<BrowserResource>>() {
    }.getType();

    /**
     * The leading slash makes getResourceAsStream resolve each path from the root of the class's
     * loader rather than relative to its package.
     */
    private static final List<String> DEF_FILE_NAMES = Arrays.asList(
        "/barcode.component.json",
        "/ia.components.json",
        "/perspective-amcharts.components.json",
        "/perspective-map.components.json",
        "/pdf-viewer.components.json",
        "/perspective-timeseries.components.json"
    );

    public ComponentRegistry() {
        this(DEF_FILE_NAMES);
    }

    /**
     * A null list loads nothing. The protected buildDescriptor runs here, so a subclass override
     * runs before that subclass's own fields are set, and no listener exists yet to be notified of
     * these loads.
     */
    public ComponentRegistry(List<String> defFileNames) {
        this.componentRegistry = new ConcurrentHashMap<>();
        listeners = Sets.newConcurrentHashSet();

        // load the definition files with this class's loader as the context loader
        Thread thread = Thread.currentThread();
        ClassLoader classloader = thread.getContextClassLoader();
        // The context loader is swapped only around the loads, then put back so the calling thread
        // keeps its own loader.
        thread.setContextClassLoader(ComponentRegistry.class.getClassLoader());

        if (defFileNames != null) {
            for (String file : defFileNames) {
                addComponents(file);
            }
        }

        // reset classloader
        thread.setContextClassLoader(classloader);

    }

    public void registerComponent(@Nonnull ComponentDescriptor comp) {

        log.debugf("Registering component with ID '%s'", comp.id());
        // Duplicates are not rejected: after the warning, put replaces the old descriptor and
        // listeners fire as for a new one.
        if (componentRegistry.get(comp.id()) != null) {
            log.warnf("Component '%s' already registered. Registration will proceed and overwrite existing definition.", comp.id());
        }
        componentRegistry.put(comp.id(), comp);

        listeners.forEach(ComponentRegistryListener::componentRegistryUpdated);

    }

    public void removeComponent(@Nonnull String componentId) {
        log.debugf("Removing registered component with ID '%s'", componentId);
        // Listeners fire only if an entry was removed; an unknown id just logs at debug level.
        ComponentDescriptor descriptor = componentRegistry.remove(componentId);
        if (descriptor != null) {
            listeners.forEach(ComponentRegistryListener::componentRegistryUpdated);
        } else {
            log.debugf("Failed to remove component descriptor of type '%s'. Did not exist in registry.", componentId);
        }
    }

    /**
     * Returns the live backing map, not a copy, so changes made through it send no listener
     * notifications.
     */
    public Map<String, ComponentDescriptor> get() {
        return componentRegistry;
    }

    public Optional<ComponentDescriptor> find(String type) {
        return Optional.ofNullable(componentRegistry.get(type));
    }

    /**
     * Deprecated components and those with no palette entries are skipped, and the set drops
     * repeats, so ten components in one category yield one entry.
     */
    public Set<String> getCategories() {
        return componentRegistry.values()
                                .stream()
                                .filter(d -> !d.deprecated())
                                .filter(d -> !d.paletteEntries().isEmpty())
                                .map(ComponentDescriptor::paletteCategory)
                                .collect(Collectors.toSet());
    }

    private void addComponents(String componentDefFilename) {
        DefaultPropJsonFileParser.JsonDefParseResult propertyObjects;
        try {
            // Any exception while opening or parsing skips this whole file with a warning; the
            // other files still load.
            propertyObjects = new DefaultPropJsonFileParser().parse(this.getClass().getResourceAsStream(componentDefFilename));
        } catch (Exception e) {
            log.warn("Unable to read component descriptor: " + componentDefFilename, e);
            return;
        }

        propertyObjects.components.forEach((id, compDef) -> {
            // A definition without an id string gets its key from the file's component map as its
            // id.
            if (null == JsonUtilities.readString(compDef,"id", null)) compDef.addProperty("id", id);
            try {
                // A failure building one descriptor skips only that component; the rest of the
                // file still registers.
                registerComponent(buildDescriptor(compDef, propertyObjects.hash));
            } catch (Exception ex) {
                log.warnf("Unable to build component descriptor for id=\"%s\"", id, ex);
            }
        });
    }

    /**
     * Every descriptor from one file gets that file's hash, which may be null.
     */
    protected ComponentDescriptor buildDescriptor(JsonObject componentDef, @Nullable String versionHash) {
        return ComponentDescriptorImpl.fromJson(componentDef, "com.garvozo.perspective", versionHash)
            .build();
    }

    public void registerListener(ComponentRegistryListener listener) {
        log.debugf("Adding component registry listener '%s'", listener.toString());
        listeners.add(listener);
    }

    public void removeListener(ComponentRegistryListener listener) {
        log.debugf("Removing component registry listener '%s'", listener.toString());
        listeners.remove(listener);
    }

    /**
     * Reads an image and scales it to a 72x48 thumbnail. Returns null if the image can't be read.
     */
    @Nullable
    public static BufferedImage fetchImage(URL url) {
        try {
            Image image = ImageIO.read(url);
            // Output is always 72x48 ARGB and the source is stretched to fill it, so a 144x48
            // image is squeezed to half its width.
            BufferedImage buffered = new BufferedImage(72, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = buffered.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.drawImage(image, 0, 0, 72, 48, null);
            g2d.dispose();
            return buffered;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called with no arguments on the thread that made the change.
     */
    @FunctionalInterface
    public interface ComponentRegistryListener {

        void componentRegistryUpdated();

    }

}
