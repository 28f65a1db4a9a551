/*
 * Holds a mutable tree of typed nodes (maps, arrays, plain values, dates and datasets) built from
 * a JSON object, lets callers read, write, merge and remove by JsonPath, and serializes the tree
 * back to dollar-qualified JSON, where each node carries a "$" array of type, quality and
 * timestamp. A write checks the permission model, walks the path to the target node, and lets the
 * node update itself in place or swap in a node of another kind through its parent. fireChange
 * then batches a PropertyChange into a Notifier submitted to the ExecutionQueue. When the Notifier
 * runs, it delivers events to path listeners, filtered by origin and path relation, and to general
 * listeners. Most public methods call queue.requireInQueue, so reads, writes and the
 * pendingNotifier field are used from within that queue.
 */
package com.garvozo.perspective.gateway.property;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JSType;
import com.garvozo.ignition.common.JsonDataset;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.binding.BindingUtils.JsonEncoding;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;

import static com.garvozo.ignition.common.JsonPath.ROOT;
import static com.garvozo.ignition.common.JsonPath.parse;
import static com.garvozo.perspective.common.property.Origin.Project;
import static com.garvozo.perspective.gateway.binding.BindingUtils.toJsonDeep;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Both constructors require a JSON object; the tree's root is always a MapNode at ROOT, and every
 * other node hangs below it.
 */
public class PropertyTree {

    /**
     * Handle returned by each subscribe overload; calling unsubscribe removes exactly the listener
     * that call registered from pathListeners.
     */
    @FunctionalInterface
    public interface Subscription {
        void unsubscribe();
    }

    /**
     * The root is never given a parent through install, so any write or merge that would make the
     * root replace itself (for example writing a number at ROOT) ends in replaceMe throwing
     * IllegalStateException.
     */
    private final MapNode root;
    /**
     * Copy-on-write lists let subscribe and unsubscribe run while a Notifier is iterating, because
     * each for-each loop walks a snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<PathListener> pathListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<GeneralListener> generalListeners = new CopyOnWriteArrayList<>();
    private final ExecutionQueue queue;
    /**
     * Consulted twice: allowWrite gates each writeImpl call, and allowSync decides which children
     * appear in toJson output and the allowSync flag carried by each event.
     */
    private final PropertyTreePermissionModel permissionModel;
    /**
     * The Notifier that has been submitted to the queue but has not run yet; while it is non-null,
     * fireChange appends to it instead of submitting another, and Notifier.run sets it back to
     * null.
     */
    private Notifier pendingNotifier = null;


    /**
     * Uses PropertyTreePermissionModel.ALLOW_ALL as the permission model.
     */
    public PropertyTree(@Nonnull JsonObject json, @Nonnull ExecutionQueue queue) {
        this(json, queue, PropertyTreePermissionModel.ALLOW_ALL);
    }

    public PropertyTree(@Nonnull JsonObject json, @Nonnull ExecutionQueue queue, @Nonnull PropertyTreePermissionModel model) {
        this.queue = queue;
        permissionModel = model;
        Objects.requireNonNull(json, "Json object may not be null");
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException("Property tree may only be created from JSON object type.");
        }
        // Every child built here gets quality Good_Unspecified, the current time and origin
        // Project unless its own JSON carries a "$" header; keys starting with "$" in the input
        // are not turned into nodes.
        root = new MapNode(ROOT, json, QualityCode.Good_Unspecified, System.currentTimeMillis(), Project);
    }

    /**
     * Parses the string into a JsonPath and delegates to the JsonPath overload.
     */
    public Subscription subscribe(
            String pathString,
            Set<Origin> acceptableOrigins,
            Consumer<PropertyTreeChangeEvent> consumer,
            boolean coalesce) {

        return subscribe(parse(pathString), acceptableOrigins, consumer, coalesce);
    }

    public Subscription subscribe(
            String pathString,
            Set<Origin> acceptableOrigins,
            Consumer<PropertyTreeChangeEvent> consumer) {

        // Same as the four-argument form with coalescing turned off.
        return subscribe(parse(pathString), acceptableOrigins, consumer, false);
    }

    public Subscription subscribe(
            JsonPath path,
            Set<Origin> acceptableOrigins,
            Consumer<PropertyTreeChangeEvent> consumer,
            boolean coalesce) {

        // A new PathListener is created per call, so subscribing the same consumer twice registers
        // two listeners that are delivered to and removed independently.
        PathListener listener = new PathListener(path, consumer, acceptableOrigins, coalesce);

        pathListeners.add(listener);

        // PathListener does not override equals, so remove matches this exact listener instance.
        return () -> pathListeners.remove(listener);
    }

    public Subscription subscribe(
            JsonPath path,
            Set<Origin> acceptableOrigins,
            Consumer<PropertyTreeChangeEvent> consumer) {

        // Delegates with coalesce set to false, so the consumer receives every matching change in
        // a batch.
        return subscribe(path, acceptableOrigins, consumer, false);
    }

    public void subscribeAll(Consumer<PropertyTreeChangeEvent> listener) {
        // Registered for every Origin value; no Subscription is returned and this class has no
        // method that removes a general listener.
        generalListeners.add(new GeneralListener(listener, EnumSet.allOf(Origin.class)));
    }

    /**
     * Records one change and makes sure a Notifier will deliver it. Example: two writes made
     * inside the same queue task fire twice; the first call creates and submits a Notifier, the
     * second finds pendingNotifier set and appends, so both changes are delivered together when
     * that Notifier runs.
     */
    private void fireChange(JsonPath path, JsonElement json, Origin origin, Object source) {
        queue.requireInQueue();

        // allowSync is evaluated now, at fire time, not later when the Notifier delivers the
        // event.
        PropertyChange change = new PropertyChange(path, json, origin, source, permissionModel.allowSync(path));

        if (pendingNotifier != null) {
            pendingNotifier.append(change);
        } else {
            pendingNotifier = new Notifier(change);
            queue.submit(pendingNotifier);
        }
    }

    /**
     * Snapshot of one change as fired: json is the serialized form of the affected node at that
     * moment, not a live view of the tree.
     */
    private static class PropertyChange {
        final JsonPath path;
        final JsonElement json;
        final Origin origin;
        final Object source;
        final boolean allowSync;

        PropertyChange(JsonPath path, JsonElement json, Origin origin, Object source, boolean allowSync) {
            this.path = path;
            this.json = json;
            this.origin = origin;
            this.source = source;
            this.allowSync = allowSync;
        }
    }

    /**
     * Runnable put on the queue by fireChange; it collects every change fired before it runs and
     * delivers them in firing order.
     */
    private class Notifier implements Runnable {

        private final List<PropertyChange> changes = new ArrayList<>();

        Notifier(PropertyChange change) {
            changes.add(change);
        }

        private void append(PropertyChange change) {
            changes.add(change);
        }

        @Override
        public void run() {
            // Cleared before delivery so that a change fired from inside a listener starts a fresh
            // Notifier instead of being appended to the list this run is iterating, which would
            // break the for-each loop over it.
            pendingNotifier = null;

            // A single change needs no coalescing bookkeeping, so it takes the simpler path.
            if (changes.size() == 1) {
                fireSingle(changes.get(0));
            } else {
                fireMultiple(changes);
            }
        }

        /**
         * Delivers each change in order, path listeners first and then general listeners. A
         * coalescing path listener receives only the first matching change of the batch; a
         * non-coalescing one receives all of them. Example: a coalescing listener on a.b with a
         * batch of writes to a.b.x and a.b.y gets only the a.b.x event.
         */
        private void fireMultiple(List<PropertyChange> changes) {
            Set<PathListener> invoked = new HashSet<>();

            for (PropertyChange change : changes) {
                for (PathListener listener : pathListeners) {
                    if (listener.isInterested(change.path, change.origin)) {
                        // Skips a listener only when it has already been called in this batch and
                        // asked to coalesce.
                        if (!(invoked.contains(listener) && listener.coalesce)) {
                            // The reader passed to the event reads the tree when called; since
                            // every change in the batch is already applied by now, it can return a
                            // later value than change.json holds.
                            listener.consumer.accept(new PropertyTreeChangeEvent(change.path, listener.path, change.json, change.origin, PropertyTree.this::readOrNotFound, change.source, change.allowSync));
                            invoked.add(listener);
                        }
                    }
                }

                // General listeners are never coalesced, and their event uses the change path in
                // both path positions.
                for (GeneralListener listener : generalListeners) {
                    if (listener.isInterested(change.origin)) {
                        listener.consumer.accept(new PropertyTreeChangeEvent(change.path, change.path, change.json, change.origin, PropertyTree.this::readOrNotFound, change.source, change.allowSync));
                    }
                }
            }
        }

        /**
         * Same delivery as fireMultiple without the invoked set, since one change cannot reach a
         * listener twice.
         */
        private void fireSingle(PropertyChange change) {
            for (PathListener listener : pathListeners) {
                if (listener.isInterested(change.path, change.origin)) {
                    listener.consumer.accept(new PropertyTreeChangeEvent(change.path, listener.path, change.json, change.origin, PropertyTree.this::readOrNotFound, change.source, change.allowSync));
                }
            }

            for (GeneralListener listener : generalListeners) {
                if (listener.isInterested(change.origin)) {
                    listener.consumer.accept(new PropertyTreeChangeEvent(change.path, change.path, change.json, change.origin, PropertyTree.this::readOrNotFound, change.source, change.allowSync));
                }
            }
        }
    }

    /**
     * Listener added by subscribeAll; its origin set is always the full EnumSet built there.
     */
    private static class GeneralListener {

        final EnumSet origins;
        final Consumer<PropertyTreeChangeEvent> consumer;

        private GeneralListener(Consumer<PropertyTreeChangeEvent> listener, EnumSet origins) {
            this.origins = origins;
            this.consumer = listener;
        }

        boolean isInterested(Origin origin) {
            return origins.contains(origin);
        }
    }

    /**
     * Listener bound to one path and a set of origins, created by subscribe.
     */
    private static class PathListener {

        final JsonPath path;
        final Consumer<PropertyTreeChangeEvent> consumer;
        final Set<Origin> origins;
        final boolean coalesce;

        private PathListener(JsonPath path, Consumer<PropertyTreeChangeEvent> listener, Set<Origin> origins, boolean coalesce) {
            this.path = path;
            this.consumer = listener;
            this.origins = origins;
            this.coalesce = coalesce;
        }

        /**
         * True when the origin is accepted and the changed path equals the listened path or is an
         * ancestor or a descendant of it. Example: a listener on a.b hears changes at a.b, a.b.c
         * and a, but not at a.c.
         */
        boolean isInterested(JsonPath eventSource, Origin origin) {
            return origins.contains(origin) &&
                    (
                            eventSource.equals(path) ||
                                    path.isAncestorOf(eventSource) ||
                                    eventSource.isAncestorOf(path)
                    );
        }
    }

    /**
     * Lets a child ask its container to swap it for a node of a different kind at the same path.
     */
    @FunctionalInterface
    interface NodeParent {
        void replaceChild(Node previousChild, Node nextChild);
    }

    /**
     * Base of every tree node. Each write returns the node that holds the value afterwards, either
     * this one updated in place or a replacement already installed in the parent, so callers must
     * use the returned node.
     */
    static abstract class Node {

        /**
         * Path of this node relative to the root.
         */
        protected final JsonPath path;

        /**
         * Parent of this node through which we can invoke structure modifications.
         */
        private NodeParent parent;

        /**
         * Origin of either the most recent value change or structure change. This can be used to determine how or from
         * where a particular portion of the property tree is changing.
         */
        protected Origin origin;

        protected Node(JsonPath path, Origin origin) {
            this.path = path;
            this.origin = origin;
        }

        public JsonPath getPath() {
            return path;
        }

        /**
         * Called by the container whenever it adopts a node; the root is the only node never
         * installed.
         */
        void install(NodeParent parent) {
            this.parent = parent;
        }

        /**
         * Swaps this node for newNode in the parent and returns newNode, so a write can return the
         * replacement directly; on an uninstalled node (the root) it throws.
         */
        protected Node replaceMe(Node newNode) {
            if (parent == null) {
                throw new IllegalStateException("Cannot replace child, no parent");
            }
            parent.replaceChild(this, newNode);
            return newNode;
        }

        /**
         * Leaf default: a leaf has no children, so find stops with an empty result at any leaf.
         */
        Optional<Node> findChild(Object key) {
            return Optional.empty();
        }

        boolean removeChild(Object key) {
            return false;
        }

        /**
         * Writes a QualifiedValue here, returning this or a replacement node.
         */
        abstract Node write(QualifiedValue value, Origin origin);

        /**
         * Writes JSON here, which may carry a "$" header, returning this or a replacement node.
         */
        abstract Node write(JsonElement json, Origin origin);

        abstract QualityCode getQuality();

        abstract long getTimestamp();

        abstract QualifiedValue readQualified();

        /**
         * Folds another node of the same path into this one; prune asks maps to drop keys the
         * other node lacks.
         */
        abstract void merge(Node other, boolean prune);

        abstract JsonElement toJson();

        /**
         * Starts a JSON object holding only the "$" header with this node's quality and timestamp;
         * subclasses add their payload keys.
         */
        protected JsonObject createDollarQualified(String type) {
            return newDollarQualifiedObject(type, getQuality(), getTimestamp());
        }

        @Override
        public String toString() {
            // readQualified is called for the text, so on a map or array this builds a value for
            // the whole subtree.
            return String.format("Node[path=\"%s\", value=\"%s\"]", path, readQualified());
        }
    }

    /**
     * Base for maps and arrays, which keep their own quality and timestamp next to their children.
     */
    abstract class StructuralNode extends Node {
        protected QualityCode quality;
        protected long timestamp;

        protected StructuralNode(JsonPath path, QualityCode quality, long timestamp, Origin origin) {
            super(path, origin);
            this.quality = quality;
            this.timestamp = timestamp;
        }

        @Override
        QualityCode getQuality() {
            return quality;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        Node write(QualifiedValue value, Origin origin) {
            // Fallback for values a container cannot hold: builds a node of the right kind from
            // the value and swaps it in through the parent.
            return replaceMe(nodeFromValue(path, value, origin));
        }
    }

    /**
     * Node for a JSON object; its map field is replaced wholesale by write and reset rather than
     * edited key by key.
     */
    class MapNode extends StructuralNode implements NodeParent {

        /**
         * Built as a {@link LinkedHashMap}, so the json keeps the insertion order of the keys.
         */
        Map<String, Node> map;

        /**
         * Children built from JSON get Good_Unspecified quality and the current time unless their
         * own "$" header says otherwise; the quality argument applies only to this map node.
         */
        MapNode(JsonPath path, JsonObject object, QualityCode quality, long timestamp, Origin origin) {
            super(path, quality, timestamp, origin);

            Objects.requireNonNull(object, "Object element cannot be null");

            map = createNodeMap(object, origin);
        }

        /**
         * Each child is built from its own QualifiedValue, so it keeps that value's quality and
         * timestamp.
         */
        MapNode(JsonPath path, Map<String, QualifiedValue> map, QualityCode quality, long timestamp, Origin origin) {
            super(path, quality, timestamp, origin);
            Objects.requireNonNull(map, "Object element cannot be null");
            this.map = createNodeMap(
                    map.entrySet(),
                    (p,v) -> nodeFromValue(p,v,origin)
            );
        }

        private Map<String, Node> createNodeMap(JsonObject object, Origin origin) {
            return createNodeMap(
                    object.entrySet(),
                    (p,v) -> nodeFromJson(p,v, origin)
            );
        }

        private Map<String, Node> createNodeMap(Map<String, QualifiedValue> map, Origin origin) {
            return createNodeMap(
                    map.entrySet(),
                    (p,v) -> nodeFromValue(p,v, origin)
            );
        }

        /**
         * Shared builder: skips every key starting with "$", so a map's "$" header is not turned
         * into a child, builds each child at this path plus its key, installs this map as its
         * parent, and keeps input order in a LinkedHashMap. Example: {"$":["map"],"a":1} yields
         * one child, a. The merge function throws if two entries ever share a key.
         */
        private <V> Map<String, Node> createNodeMap(Set<Entry<String, V>> entries, BiFunction<JsonPath, V, Node> nodeFactory) {
            return entries.stream()
                    .filter(e -> !e.getKey().startsWith("$"))
                    .collect(Collectors.toMap(
                            Entry::getKey,
                            entry -> {
                                Node node = nodeFactory.apply(path.createChildPath(entry.getKey()), entry.getValue());
                                node.install(MapNode.this);
                                return node;
                            },
                            (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            },
                            LinkedHashMap::new
                    ));
        }

        /**
         * Both nodes must share a path and the old key must still be present; put on an existing
         * LinkedHashMap key keeps its position, so replacement does not reorder keys.
         */
        @Override
        public void replaceChild(Node previousChild, Node nextChild) {
            JsonPath path = previousChild.getPath();
            if (!path.equals(nextChild.getPath())) {
                throw new IllegalArgumentException("Cannot replace child with different path");
            }
            Optional<Node> toReplace = findChild(path.getKey());
            if (toReplace.isPresent()) {
                nextChild.install(MapNode.this);
                String key = (String) previousChild.getPath().getKey();
                map.put(key, nextChild);
            } else {
                throw new IllegalArgumentException("Cannot replace child that is not a member of this map.");
            }
        }

        /**
         * A plain object, or one tagged "map", rebuilds all children in place; the old children
         * are discarded, not merged. Quality comes from the header or resets to Good_Unspecified,
         * while the timestamp field is left as it was. Anything else, such as 5 or an "array"
         * header, swaps in a new node through the parent.
         */
        @Override
        Node write(JsonElement json, Origin origin) {
            Optional<Triple<String, QualityCode, Long>> meta = parseMeta(json);

            boolean isDollarQualifiedMap = meta.isPresent() && "map".equals(meta.get().getLeft());

            if (isDollarQualifiedMap || (meta.isEmpty() && json.isJsonObject())) {
                // The json that we are writing is either a plain json object or is marked as a "map", so the
                // child nodes are rebuilt in place.
                map = createNodeMap(json.getAsJsonObject(), origin);
                this.origin = origin;
                if (isDollarQualifiedMap) {
                    this.quality = meta.get().getMiddle();
                } else {
                    this.quality = QualityCode.Good_Unspecified;
                }
                return this;
            } else {
                // This handshake says "our representation has changed".
                return replaceMe(nodeFromJson(path, json, origin));
            }
        }

        /**
         * A map of String keys to QualifiedValues rebuilds the children in place and takes the
         * value's quality; the timestamp field is left as it was. Other values go to the
         * base-class replacement.
         */
        @Override
        Node write(QualifiedValue value, Origin origin) {
            if (isQualifiedValueMap(value.getValue())) {
                // isQualifiedValueMap requires that value is a map of strings to qualified values so this cast is safe
                @SuppressWarnings("unchecked")
                Map<String, QualifiedValue> map = (Map<String, QualifiedValue>) value.getValue();
                this.map = createNodeMap(map, origin);
                this.origin = origin;
                this.quality = value.getQuality();
                return this;
            } else {
                return super.write(value, origin);
            }
        }

        /**
         * Used by writeImpl to add a key that find did not locate; the node is installed so it can
         * later replace itself.
         */
        void addChild(String key, Node node) {
            map.put(key, node);
            node.install(this);
        }

        /**
         * Non-String keys, such as array indexes, simply miss and give an empty result.
         */
        @Override
        Optional<Node> findChild(Object key) {
            return Optional.ofNullable(map.get(key));
        }

        @Override
        boolean removeChild(Object key) {
            return map.remove(key) != null;
        }

        /**
         * Recursive merge: keys present in both are merged child by child, and keys only in the
         * other map are adopted by moving those node objects over and reparenting them. With
         * prune, keys missing from the other map are removed only if their node's origin is
         * Project, so values written from other origins survive. Example: this {a,b,c} with c
         * written at runtime, other {a}: a is merged, b removed, c kept. A non-map other replaces
         * this node.
         */
        @Override
        void merge(Node node, boolean prune) {
            if (node instanceof MapNode) {
                MapNode other = (MapNode) node;

                // let's first iterate and fuse/create sub nodes.
                other.map.forEach((key, subNode) -> {
                    if (this.map.containsKey(key)) {
                        this.map.get(key).merge(subNode, prune);
                    } else {
                        this.map.put(key, subNode);
                        subNode.install(MapNode.this);
                    }
                });

                if (prune) { // we want to destroy values that are no longer present
                    // Sets.difference returns a live view over map.keySet(), so the keys are
                    // collected into a separate set first; removing from the map while iterating
                    // that view would break the iteration.
                    Set<String> missingUnmodifiedKeys = Sets.difference(map.keySet(), other.map.keySet()).stream()
                            .filter(removedKey -> map.get(removedKey).origin == Project)
                            .collect(Collectors.toSet());
                    missingUnmodifiedKeys.forEach(this::remove);
                }

                // Metadata is taken from the other node once its children are merged.
                this.quality = other.quality;
                this.timestamp = other.timestamp;
                this.origin = other.origin;
            } else {
                replaceMe(node);
            }
        }

        void remove(String key) {
            map.remove(key);
        }

        /**
         * Replaces only the children; quality, timestamp and this node's own origin stay as they
         * were.
         */
        void reset(JsonObject object, Origin origin) {
            this.map = createNodeMap(object, origin);
        }

        /**
         * Builds the value recursively; Collectors.toMap makes no ordering promise, so the
         * returned map need not keep the key order of the tree.
         */
        @Override
        QualifiedValue readQualified() {
            Map<String, QualifiedValue> asValues = map.entrySet().stream()
                    .collect(Collectors.toMap(
                            Entry::getKey,
                            e -> e.getValue().readQualified()
                    ));
            return new ImmutableQualifiedValue(asValues, getQuality(), new Date(getTimestamp()));
        }

        @Override
        JsonObject toJson() {
            // Children the permission model does not allow to sync are omitted entirely. Output
            // shape: {"$":["map",quality,ts],"a":{"$":["qv",quality,ts],"$v":1}}.
            JsonObject object = createDollarQualified("map");

            map.forEach((key, node) -> {
                if (permissionModel.allowSync(node.path)) {
                    object.add(key, node.toJson());
                }
            });

            return object;
        }
    }

    /**
     * Node for a JSON array; children are addressed by Integer index.
     */
    class ArrayNode extends StructuralNode implements NodeParent {

        List<Node> list;

        ArrayNode(JsonPath path, JsonArray array, QualityCode quality, long timestamp, Origin origin) {
            super(path, quality, timestamp, origin);

            Objects.requireNonNull(array, "Array element cannot be null");

            list = createNodeList(array, origin);
        }

        ArrayNode(JsonPath path, QualifiedValue[] array, QualityCode quality, long timestamp, Origin origin) {
            super(path, quality, timestamp, origin);

            Objects.requireNonNull(array, "Array element cannot be null");

            list = createNodeList(array, origin);
        }

        /**
         * Child paths are built from the element index i, and each child is installed with this
         * array as its parent.
         */
        private List<Node> createNodeList(JsonArray array, Origin origin) {
            List<Node> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                Node node = nodeFromJson(path.createChildPath(i), array.get(i), origin);
                node.install(this);
                list.add(node);
            }
            return list;
        }

        private List<Node> createNodeList(QualifiedValue[] array, Origin origin) {
            List<Node> list = new ArrayList<>(array.length);
            for (int i = 0; i < array.length; i++) {
                Node node = nodeFromValue(path.createChildPath(i), array[i], origin);
                node.install(this);
                list.add(node);
            }
            return list;
        }

        /**
         * Only an Integer key within 0 to size-1 finds a child; any other key gives an empty
         * result.
         */
        @Override
        Optional<Node> findChild(Object key) {
            if (key instanceof Integer) {
                int index = (int) key;
                if (index >= 0 && index < list.size()) {
                    return Optional.of(list.get(index));
                }
            }
            return Optional.empty();
        }

        /**
         * Removing an element shifts every later element one index down in the list.
         */
        @Override
        boolean removeChild(Object key) {
            if (key instanceof Integer) {
                int index = (int) key;
                if (index >= 0 && index < list.size()) {
                    list.remove(index);
                    return true;
                }
            }
            return false;
        }

        /**
         * List.add accepts only indexes from 0 to size; since writeImpl calls this only when find
         * missed, in practice just index == size (an append) succeeds, and any other index throws
         * IndexOutOfBoundsException.
         */
        void addElement(Integer index, Node node) {
            list.add(index, node);
            node.install(this);
        }

        /**
         * The old child's path key is the list index that is overwritten with set.
         */
        @Override
        public void replaceChild(Node previousChild, Node nextChild) {
            JsonPath path = previousChild.getPath();
            if (!path.equals(nextChild.getPath())) {
                throw new IllegalArgumentException("Cannot replace child with different path");
            }
            Optional<Node> toReplace = findChild(path.getKey());
            if (toReplace.isPresent()) {
                nextChild.install(ArrayNode.this);
                Integer key = (Integer) previousChild.getPath().getKey();
                list.set(key, nextChild);
            } else {
                throw new IllegalArgumentException("Cannot replace child that is not an element of this list.");
            }
        }

        /**
         * Only a raw JSON array is rebuilt in place, with quality reset to Good_Unspecified; a
         * dollar-qualified "array" object is not a JSON array, so it takes the replacement path,
         * where nodeFromJson builds a new ArrayNode from its "$a".
         */
        @Override
        Node write(JsonElement json, Origin origin) {
            if (json.isJsonArray()) {
                list = createNodeList(json.getAsJsonArray(), origin);
                this.origin = origin;
                this.quality = QualityCode.Good_Unspecified;
                return this;
            } else {
                return replaceMe(nodeFromJson(path, json, origin));
            }
        }

        /**
         * A QualifiedValue array rebuilds the list in place and takes the value's quality; other
         * values go to the base-class replacement.
         */
        @Override
        Node write(QualifiedValue value, Origin origin) {
            if (isQualifiedValueArray(value.getValue())) {
                list = createNodeList((QualifiedValue[]) value.getValue(), origin);
                this.origin = origin;
                this.quality = value.getQuality();
                return this;
            } else {
                return super.write(value, origin);
            }
        }

        /**
         * Merges element by element by index. Example: 3 elements merged with 5 merges indexes 0
         * to 2 and appends the other's nodes 3 and 4; 5 merged with 2 merges 0 and 1 and drops 2
         * to 4. Unlike MapNode, the drop ignores prune and origin.
         */
        @Override
        void merge(Node node, boolean prune) {
            if (node instanceof ArrayNode) {
                ArrayNode other = (ArrayNode) node;

                int len1 = list.size();
                int len2 = other.list.size();

                if (len1 == len2) { // merge, most happy situation
                    for (int i = 0; i < len1; i++) {
                        list.get(i).merge(other.list.get(i), prune);
                    }
                } else if (len1 < len2) { // we need to append some stuff
                    for (int i = 0; i < len1; i++) {
                        list.get(i).merge(other.list.get(i), prune);
                    }

                    // after we merge everything, remaining stuff is appended to list in input order.
                    for (int i = len1; i < len2; i++) {
                        Node append = other.list.get(i);
                        append.install(ArrayNode.this);
                        list.add(append);
                    }
                } else {
                    // in this case, elements beyond the given input's length are removed
                    for (int i = 0; i < len2; i++) {
                        list.get(i).merge(other.list.get(i), prune);
                    }

                    // Clearing the subList view removes the tail from the backing list in one
                    // call.
                    list.subList(len2, len1).clear();
                }

                this.quality = other.quality;
                this.timestamp = other.timestamp;
                this.origin = other.origin;
            } else {
                replaceMe(node);
            }
        }

        @Override
        QualifiedValue readQualified() {
            QualifiedValue[] array = new QualifiedValue[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i).readQualified();
            }
            return new ImmutableQualifiedValue(array, getQuality(), new Date(getTimestamp()));
        }

        /**
         * Elements the permission model does not allow to sync become JSON null rather than being
         * left out, so later elements keep their indexes; the elements sit under "$a" next to the
         * "$" header.
         */
        @Override
        JsonObject toJson() {
            JsonArray array = new JsonArray();

            list.forEach(node -> {
                if (permissionModel.allowSync(node.path)) {
                    array.add(node.toJson());
                } else {
                    array.add(JsonNull.INSTANCE);
                }
            });

            JsonObject object = createDollarQualified("array");

            object.add("$a", array);

            return object;
        }
    }

    /**
     * Leaf holding a Date together with its own quality and timestamp.
     */
    class DateNode extends Node {

        private Date date;

        /** The quality code associated with this date. */
        private QualityCode quality;

        /** The timestamp associated with this date. */
        private long timestamp;

        DateNode(JsonPath path, Date date, QualityCode quality, long timestamp, Origin origin) {
            super(path, origin);
            this.date = date;
            this.quality = quality;
            this.timestamp = timestamp;
        }

        DateNode(JsonPath path, long timeInMillis, QualityCode quality, long timestamp, Origin origin){
            this(path, new Date(timeInMillis), quality, timestamp, origin);
        }

        /**
         * A Date updates in place, taking the value's quality and timestamp; any other value swaps
         * in a node of the right kind.
         */
        @Override
        Node write(QualifiedValue value, Origin origin) {
            if (value.getValue() instanceof Date) {
                date = (Date) value.getValue();
                quality = value.getQuality();
                timestamp = value.getTimestamp().getTime();
                this.origin = origin;
                return this;
            } else {
                return replaceMe(nodeFromValue(path, value, origin));
            }
        }

        /**
         * Only a "ts"-tagged object updates in place, with the date read from "$ts" and quality
         * and timestamp from the header (or their defaults); other JSON is replaced through the
         * parent.
         */
        @Override
        Node write(JsonElement json, Origin origin) {
            Optional<Triple<String, QualityCode, Long>> meta = parseMeta(json);
            if (meta.isPresent() && "ts".equals(meta.get().getLeft())) {
                this.date = new Date(json.getAsJsonObject().get("$ts").getAsLong());
                this.quality = meta.get().getMiddle();
                this.timestamp = meta.get().getRight();
                return this;
            } else {
                return replaceMe(nodeFromJson(path, json, origin));
            }
        }

        @Override
        QualityCode getQuality() {
            return quality;
        }

        @Override
        long getTimestamp() {
            return timestamp;
        }

        @Override
        QualifiedValue readQualified() {
            return new BasicQualifiedValue(date, quality, new Date(timestamp));
        }

        /**
         * Takes all fields from another DateNode; a different node kind replaces this one.
         */
        @Override
        void merge(Node node, boolean prune) {
            if (node instanceof DateNode) {
                DateNode other = (DateNode) node;
                this.date = other.date;
                this.quality = other.quality;
                this.timestamp = other.timestamp;
                this.origin = other.origin;
            } else {
                replaceMe(node);
            }
        }

        /**
         * Output shape: {"$":["ts",quality,ts],"$ts":dateMillis}, where the header timestamp and
         * "$ts" are separate values.
         */
        @Override
        JsonElement toJson() {
            JsonObject obj = super.createDollarQualified("ts");
            obj.addProperty("$ts", date.getTime());
            return obj;
        }
    }

    /**
     * Leaf holding a Dataset together with its own quality and timestamp.
     */
    class DatasetNode extends Node {

        private Dataset dataset;
        private QualityCode quality;
        private long timestamp;

        DatasetNode(JsonPath path, Dataset dataset, QualityCode quality, long timestamp, Origin origin) {
            super(path, origin);
            this.dataset = dataset;
            this.quality = quality;
            this.timestamp = timestamp;
        }


        /**
         * Built from the "$columns" array of a "ds" JSON object through JsonDataset.fromColumns.
         */
        DatasetNode(JsonPath path, JsonArray columns, QualityCode quality, long timestamp, Origin origin) {
            super(path, origin);
            this.dataset = JsonDataset.fromColumns(columns);
            this.quality = quality;
            this.timestamp = timestamp;
        }

        /**
         * A Dataset updates in place, taking the value's quality and timestamp; any other value
         * swaps in a node of the right kind.
         */
        @Override
        Node write(QualifiedValue value, Origin origin) {
            if (value.getValue() instanceof Dataset) {
                dataset = (Dataset) value.getValue();
                quality = value.getQuality();
                timestamp = value.getTimestamp().getTime();
                this.origin = origin;
                return this;
            } else {
                return replaceMe(nodeFromValue(path, value, origin));
            }
        }

        @Override
        Node write(JsonElement json, Origin origin) {
            // Every JSON write, a "ds" object included, builds a new node through nodeFromJson and
            // swaps it in.
            return replaceMe(nodeFromJson(path, json, origin));
        }

        @Override
        QualityCode getQuality() {
            return quality;
        }

        @Override
        long getTimestamp() {
            return timestamp;
        }

        @Override
        QualifiedValue readQualified() {
            return new BasicQualifiedValue(dataset, quality, new Date(timestamp));
        }

        /**
         * Takes all fields from another DatasetNode; a different node kind replaces this one.
         */
        @Override
        void merge(Node node, boolean prune) {
            if (node instanceof DatasetNode) {
                DatasetNode other = (DatasetNode) node;
                this.dataset = other.dataset;
                this.quality = other.quality;
                this.timestamp = other.timestamp;
                this.origin = other.origin;
            } else {
                replaceMe(node);
            }
        }

        /**
         * Output shape: {"$":["ds",quality,ts],"$columns":[...]}, the same shape
         * DollarQualifiedDatasetEncoder produces.
         */
        @Override
        JsonElement toJson() {
            JsonArray columns = JsonDataset.toColumns(dataset);
            JsonObject obj = super.createDollarQualified("ds");
            obj.add("$columns", columns);
            return obj;
        }
    }

    /**
     * Leaf for null, strings, numbers and other JSON primitives; the JSType is kept so toJson can
     * turn the Java value back into a JSON primitive.
     */
    class ValueNode extends Node {

        private JSType type;

        private QualifiedValue value;

        ValueNode(JsonPath path, JsonElement element, QualityCode quality, long timestamp, Origin origin) {
            super(path, origin);
            Objects.requireNonNull(element, "Element cannot be null");
            setValueInternal(element, quality, timestamp);
        }

        /**
         * JSON null stores a null value; another primitive is converted to its Java form; an
         * object or array throws IllegalArgumentException, leaving the fields unchanged.
         */
        private void setValueInternal(JsonElement element, QualityCode quality, long timestamp) {
            JSType type = JSType.ofElement(element);
            Object value;
            if (type == JSType.Null) {
                value = null;
            } else {
                if (element.isJsonPrimitive()) {
                    value = JSType.toJava(element.getAsJsonPrimitive());
                } else {
                    throw new IllegalArgumentException("Cannot set value of valuenode to a " + type);
                }
            }
            this.type = type;
            this.value = new BasicQualifiedValue(value, quality, new Date(timestamp));
        }

        @Override
        QualifiedValue readQualified() {
            return value;
        }

        /**
         * Takes the other node's value only while this node's origin is Project, so a value
         * written at runtime from another origin is kept across merges of project JSON; quality
         * and timestamp travel inside the QualifiedValue.
         */
        @Override
        void merge(Node node, boolean prune) {
            if (node instanceof ValueNode) {
                ValueNode other = (ValueNode) node;
                if (this.origin == Project) {
                    this.value = other.value;
                    this.type = other.type;
                    this.origin = other.origin;
                }
            } else {
                replaceMe(node);
            }
        }

        /**
         * Null, String and number values stay in this node, keeping the value's own quality and
         * timestamp; anything else, such as a Date, is replaced with a node of the right kind.
         */
        @Override
        Node write(QualifiedValue value, Origin origin) {
            Object object = value.getValue();
            if (object == null || object instanceof String || TypeUtilities.isNumber(object.getClass())) {
                this.type = JSType.ofObject(value.getValue());
                this.value = value;
                this.origin = origin;
                return this;
            } else { // we need to quit being a value node and let the parent hold a new node
                return replaceMe(nodeFromValue(path, value, origin));
            }
        }

        /**
         * A primitive is stored in place with Good_Unspecified quality and the current time;
         * anything JSType does not count as primitive goes to nodeFromJson, which also reads a "$"
         * header.
         */
        @Override
        Node write(JsonElement element, Origin origin) {
            Objects.requireNonNull(element, "Element cannot be null");
            JSType type = JSType.ofElement(element);

            if (type.isPrimitive()) {
                setValueInternal(element, QualityCode.Good_Unspecified, System.currentTimeMillis());
                this.origin = origin;
                return this;
            } else {
                return replaceMe(nodeFromJson(path, element, origin));
            }
        }

        @Override
        JsonElement toJson() {
            // Output shape: {"$":["qv",quality,ts],"$v":value}.
            JsonObject vqt = createDollarQualified("qv");
            vqt.add("$v", type.toJsonPrimitive(value.getValue()));
            return vqt;
        }

        @Override
        QualityCode getQuality() {
            return value.getQuality();
        }

        @Override
        long getTimestamp() {
            return value.getTimestamp().getTime();
        }
    }

    /**
     * Builds {"$":[type, quality, timestamp]}, the header every node's JSON starts with.
     */
    public static JsonObject newDollarQualifiedObject(String type, QualityCode quality, long timestamp) {
        JsonArray info = new JsonArray();
        info.add(type);
        info.add(encodeQuality(quality));
        info.add(timestamp);

        JsonObject obj = new JsonObject();
        obj.add("$", info);

        return obj;
    }

    /**
     * A quality with a non-blank diagnostic message becomes [code, message]; otherwise only the
     * numeric code is written.
     */
    private static JsonElement encodeQuality(QualityCode quality) {
        if (isNotBlank(quality.getDiagnosticMessage())) {
            JsonArray array = new JsonArray();
            array.add(quality.getCode());
            array.add(quality.getDiagnosticMessage());
            return array;
        } else {
            return new JsonPrimitive(quality.getCode());
        }
    }

    /**
     * Inverse of encodeQuality: a number, or a two-element [number, string] array, where a blank
     * message falls back to getQualityFor; any other shape throws IllegalArgumentException.
     */
    private static QualityCode decodeQuality(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return QualityCode.getQualityFor(element.getAsInt());
        } else if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() == 2 &&
                    array.get(0).isJsonPrimitive() &&
                    array.get(0).getAsJsonPrimitive().isNumber() &&
                    array.get(1).isJsonPrimitive() &&
                    array.get(1).getAsJsonPrimitive().isString()) {
                int code = array.get(0).getAsInt();
                String diagnostics = array.get(1).getAsString();

                if (isNotBlank(diagnostics)) {
                    return new QualityCode(code, diagnostics);
                } else {
                    return QualityCode.getQualityFor(code);
                }
            }
        }
        throw new IllegalArgumentException("Value is not a quality code: " + element);
    }

    /**
     * Shared value returned for missing paths by readOrNotFound; its timestamp is fixed when the
     * class loads.
     */
    private static final QualifiedValue NOT_FOUND = new ImmutableQualifiedValue(null, QualityCode.Bad_NotFound, new Date());

    /**
     * Picks a node kind from the Java value, checking in this order: null, String or number, Date,
     * Dataset, JsonElement, DocumentElement, QualifiedValue array, String-to-QualifiedValue map,
     * then anything else through JSON. Quality and timestamp come from the QualifiedValue, but for
     * JSON input a "$" header overrides them. Example: a Map with a non-String key fails the map
     * check and takes the last branch.
     */
    private Node nodeFromValue(JsonPath path, QualifiedValue value, Origin origin) throws IllegalArgumentException {
        Object object = value.getValue();
        QualityCode quality = value.getQuality();
        long timestamp = value.getTimestamp().getTime();

        if (object == null) { // can be a value node
            return new ValueNode(path, JsonNull.INSTANCE, quality, timestamp, origin);
        } else if (object instanceof String || TypeUtilities.isNumber(object.getClass())) {
            JsonElement jsonPrimitive = JSType.ofObject(object).toJsonPrimitive(object);
            return new ValueNode(path, jsonPrimitive, quality, timestamp, origin);
        } else if (object instanceof Date) {
            return new DateNode(path, (Date) object, quality, timestamp, origin);
        } else if (object instanceof Dataset) {
            return new DatasetNode(path, (Dataset) object, quality, timestamp, origin);
        } else if (object instanceof JsonElement) { // pass through json
            return nodeFromJson(path, (JsonElement) object, quality, timestamp, origin);
        } else if (object instanceof DocumentElement) {
            return nodeFromJson(path, ((DocumentElement) object).toJsonElement(), quality, timestamp, origin);
        } else if (isQualifiedValueArray(object)) {
            return new ArrayNode(path, (QualifiedValue[]) object, quality, timestamp, origin);
        } else if (isQualifiedValueMap(object)) {
            // `isQualifiedValueMap` checks to make sure all keys are strings so we can safely cast this.
            @SuppressWarnings("unchecked")
            Map<String, QualifiedValue> map = (Map<String, QualifiedValue>) object;
            return new MapNode(path, map, quality, timestamp, origin);
        } else { // we will jsonify this thing (if possible) and try again
            // The object is serialized with the dollar-qualified encoding and then read like any
            // other JSON.
            JsonElement document = toJsonDeep(object, JsonEncoding.DollarQualified);
            return nodeFromJson(path, document, quality, timestamp, origin);
        }
    }

    /**
     * Uses Good_Unspecified quality and the current time as defaults, which a "$" header in the
     * element overrides.
     */
    private Node nodeFromJson(JsonPath path, JsonElement element, Origin origin) throws IllegalArgumentException {
        return nodeFromJson(path, element, QualityCode.Good_Unspecified, System.currentTimeMillis(), origin);
    }

    /**
     * A "$" header decides the node kind, and its quality and timestamp win over the arguments,
     * which apply only when the header leaves them out. Each tagged kind needs its payload key
     * ("$a", "$v", "$columns" or "$ts"). Example: {"$":["ts",q,1000],"$ts":5000} becomes a
     * DateNode dated 5000 with timestamp 1000. An unknown tag throws IllegalArgumentException.
     */
    private Node nodeFromJson(JsonPath path, JsonElement element, QualityCode quality, long timestamp, Origin origin) throws IllegalArgumentException {
        Objects.requireNonNull(element, "Element may not be null.");

        Optional<Triple<String, QualityCode, Long>> meta = parseMeta(element, quality, timestamp);
        if (meta.isPresent()) {

            JsonObject obj = element.getAsJsonObject();

            String type = meta.get().getLeft();

            quality = meta.get().getMiddle();
            timestamp = meta.get().getRight();

            switch (type) {
                case "map":
                    // The whole object is passed in, because the MapNode builder skips "$" keys
                    // itself.
                    return new MapNode(path, obj, quality, timestamp, origin);
                case "array":
                    JsonArray array = obj.get("$a").getAsJsonArray();
                    return new ArrayNode(path, array, quality, timestamp, origin);
                case "qv":
                    JsonElement value = obj.get("$v");
                    return new ValueNode(path, value, quality, timestamp, origin);
                case "ds":
                    JsonArray columns = obj.get("$columns").getAsJsonArray();
                    return new DatasetNode(path, columns, quality, timestamp, origin);
                case "ts":
                    long timeInMillis = obj.get("$ts").getAsLong();
                    return new DateNode(path, timeInMillis, quality, timestamp, origin);
                default:
                    throw new IllegalArgumentException(String.format("Illegal node type \"%s\" encountered at path=\"%s\"", type, path));
            }
        } else { // no metadata present, treat it as plain json.
            // Without a header, primitives become ValueNodes, objects MapNodes and arrays
            // ArrayNodes.
            JSType type = JSType.ofElement(element);

            if (type.isPrimitive()) {
                return new ValueNode(path, element, quality, timestamp, origin);
            } else if (type == JSType.Object) {
                return new MapNode(path, (JsonObject) element, quality, timestamp, origin);
            } else if (type == JSType.Array) {
                return new ArrayNode(path, (JsonArray) element, quality, timestamp, origin);
            }

            throw new IllegalArgumentException("Unknown type of json element: " + type);
        }
    }

    /**
     * Merges down the given json into the tree, overwriting any values that the tree owns with those provided by
     * {@code tree}.
     *
     * @param tree the json object to merge in.
     */
    public void merge(JsonObject tree) {
        // Merges with no pruning and no change event.
        merge(tree, false, false);
    }

    /**
     * The input is first built into a full MapNode at ROOT with origin Project; its nodes are then
     * merged or moved into the live tree. With fireChange, one ROOT event carries the serialized
     * root.
     */
    public void merge(JsonObject tree, boolean prune, boolean fireChange) {
        queue.requireInQueue();

        root.merge(new MapNode(ROOT, tree, QualityCode.Good_Unspecified, System.currentTimeMillis(), Project), prune);
        if (fireChange) {
            fireChange(ROOT, root.toJson(), Project, this);
        }
    }

    /**
     * Rebuilds the root's children from the object with origin Project and always fires a ROOT
     * change; the root's own quality and timestamp stay unchanged.
     */
    public void reset(JsonObject tree) {
        queue.requireInQueue();

        root.reset(tree, Project);
        fireChange(ROOT, root.toJson(), Project, this);
    }

    public ExecutionQueue getQueue() {
        return queue;
    }

    /**
     * Reads the value at the given path as a {@link QualifiedValue}, providing insight into the timestamp and quality
     * of the underlying value.
     *
     * @param pathString A string representation of the JsonPath to read.
     * @return A {@link QualifiedValue}, which may be a container of a complex object such as a
     * {@link Dataset}.
     */
    public Optional<QualifiedValue> read(String pathString) {
        queue.requireInQueue();
        JsonPath path = parse(pathString);
        return read(path);
    }

    /**
     * Empty when any path segment is missing; otherwise the node's value, which for maps and
     * arrays is built recursively.
     */
    public Optional<QualifiedValue> read(JsonPath path) {
        queue.requireInQueue();
        return find(path).map(Node::readQualified);
    }

    /**
     * Method that is given to the constructor for events to resolve from their own paths, returns {@link #NOT_FOUND}
     * if the value is non-existent.
     *
     * @return the value at the requested path
     */
    private QualifiedValue readOrNotFound(JsonPath path) {
        // Passed to each PropertyTreeChangeEvent so the event can look up current values; a
        // missing path gives NOT_FOUND instead of an empty Optional.
        return read(path).orElse(NOT_FOUND);
    }

    /**
     * Keys are path strings; each entry is a separate write with its own change, so inside one
     * queue task they are delivered together in one Notifier batch, in the object's iteration
     * order.
     */
    public void writeAll(JsonObject writes, Origin origin, Object source) {
        for (Entry<String, JsonElement> entry : writes.entrySet()) {
            String propertyPath = entry.getKey();
            JsonElement propertyValue = entry.getValue();
            write(propertyPath, propertyValue, origin, source);
        }
    }

    /**
     * Changes the value of an existing node in the tree. If there is no node at the given path, then one
     * will be created if possible.
     *
     * @param pathString a string representation of a path to write to
     * @param element    the json element to write to the target location, this method will attempt to interpret
     *                   metadata from this element and ensure that values are written properly.
     * @param origin     information about where this change originated, used for filtering subscription events.
     * @param source     the entity that initially caused the change, may be {@code null}, used for filtering subscription
     *                   events.
     */
    public void write(String pathString, JsonElement element, Origin origin, Object source) {
        JsonPath path = parse(pathString);

        // The first function updates an existing node; the supplier builds a node only when the
        // path is missing.
        writeImpl(path,
                origin,
                n -> n.write(element, origin),
                () -> nodeFromJson(path, element, origin),
                source);
    }

    /**
     * Changes the value of an existing node in the tree. If there is no node at the given path, then one
     * will be created if possible.
     *
     * @param pathString a string representation of a path to write to
     * @param value      the {@link QualifiedValue} to write to the target location, which may be a complex object such as
     *                   a {@link Dataset} or just a normal {@link QualifiedValue}.
     * @param origin     information about where this change originated, used for filtering subscription events.
     * @param source     the entity that initially caused the change, may be {@code null}, used for filtering subscription
     *                   events.
     */
    public void write(String pathString, QualifiedValue value, Origin origin, Object source) {
        JsonPath path = parse(pathString);
        // Parses the string and delegates to the JsonPath overload.
        write(path, value, origin, source);
    }

    /**
     * Changes the value of an existing node in the tree. If there is no node at the given path, then one
     * will be created if possible.
     *
     * @param path   the path of the node we would like to write to
     * @param value  the {@link QualifiedValue} to write to the target location, which may be a complex object such as
     *               a {@link Dataset} or just a normal {@link QualifiedValue}.
     * @param origin information about where this change originated, used for filtering subscription events.
     * @param source the entity that initially caused the change, may be {@code null}, used for filtering subscription
     *               events.
     */
    public void write(JsonPath path, QualifiedValue value, Origin origin, Object source) {
        // Same as the JSON overload, but nodes are built from the QualifiedValue.
        writeImpl(path,
                origin,
                n -> n.write(value, origin),
                () -> nodeFromValue(path, value, origin),
                source
        );
    }

    /**
     * Looks up the parent and removes the child by the path's last key. A missing parent or key
     * does nothing and fires nothing; on success the event path is the removed node's path, but
     * its JSON is the parent serialized after the removal.
     */
    public void remove(JsonPath path, Origin origin, Object source) {
        queue.requireInQueue();

        find(path.getParent()).ifPresent(p -> {
            boolean removedChild = p.removeChild(path.getKey());
            if (removedChild) {
                fireChange(path, p.toJson(), origin, source);
            }
        });
    }

    /**
     * Shared write path. A write the permission model rejects is dropped with no event. An
     * existing node is written and the event carries the JSON of the node returned by writeFn,
     * which may be a replacement. A missing node is created only when its direct parent exists and
     * matches the key: a String key needs a MapNode, an Integer key an ArrayNode. Missing
     * intermediate containers are never created. Example: writing a.b while a does not exist does
     * nothing.
     */
    private void writeImpl(JsonPath path, Origin origin, Function<Node, Node> writeFn, Supplier<Node> createFn, Object source) {
        queue.requireInQueue();

        if (!permissionModel.allowWrite(path, origin)) {
            return;
        }

        Optional<Node> node = find(path);
        if (node.isPresent()) {
            Node newNode = writeFn.apply(node.get());
            fireChange(path, newNode.toJson(), origin, source);
        } else if (!path.isRoot() && path.getKey() instanceof String) {
            Optional<Node> parentNode = find(path.getParent());
            if (parentNode.isPresent() && parentNode.get() instanceof MapNode) {
                MapNode parent = (MapNode) parentNode.get();
                Node newNode = createFn.get();
                parent.addChild((String) path.getKey(), newNode);
                fireChange(path, newNode.toJson(), origin, source);
            }
        } else if (!path.isRoot() && path.getKey() instanceof Integer) {
            Optional<Node> parentNode = find(path.getParent());
            if (parentNode.isPresent() && parentNode.get() instanceof ArrayNode) {
                ArrayNode parent = (ArrayNode) parentNode.get();
                Node newNode = createFn.get();
                // As addElement notes, only an index equal to the current size appends; a larger
                // or negative index throws before any event is fired.
                parent.addElement((Integer) path.getKey(), newNode);
                fireChange(path, newNode.toJson(), origin, source);
            }
        }
    }

    /**
     * Returns whether this tree contains a node and value at the given path.
     *
     * @param path string representing a path in this tree
     * @return {@code true} if the underlying tree contains a value for the given path
     */
    public boolean hasProperty(String path) {
        queue.requireInQueue();
        // Checks only that a node exists at the path; a ValueNode holding null still counts as
        // present.
        return find(parse(path)).isPresent();
    }

    /**
     * Walks from the root, asking each node for the next segment's key; leaf nodes answer empty
     * for any key, so a path through a leaf ends the walk. It does not check the queue itself, but
     * its callers do.
     */
    private Optional<Node> find(JsonPath path) {
        JsonPath[] elements = path.getPathElements();
        Node n = root;

        for (JsonPath element : elements) {
            Optional<Node> found = n.findChild(element.getKey());
            if (found.isEmpty()) {
                return Optional.empty();
            }
            n = found.get();
        }
        return Optional.of(n);
    }

    public List<String> getRootKeys() {
        queue.requireInQueue();

        // A copy in map order: keys from construction or reset keep their input order, and keys
        // added later by writes or merges follow at the end.
        return new ArrayList<>(root.map.keySet());
    }

    public JsonObject toJson() {
        queue.requireInQueue();

        // The whole tree in dollar-qualified form, with children the permission model does not
        // allow to sync left out (map entries) or set to null (array elements).
        return root.toJson();
    }

    /**
     * True only for a Map whose keys are all Strings and whose values are all QualifiedValues; an
     * empty Map passes both allMatch checks and so counts.
     */
    public static boolean isQualifiedValueMap(@Nullable Object object) {
        if (object instanceof Map) {
            Map<?, ?> rawMap = (Map<?, ?>) object;

            return rawMap.keySet().stream().allMatch(k -> k instanceof String) &&
                    rawMap.values().stream().allMatch(v -> v instanceof QualifiedValue);

        }
        return false;
    }

    /**
     * Matches any array whose component type is QualifiedValue or a subtype of it, including an
     * empty one.
     */
    public static boolean isQualifiedValueArray(Object object) {
        return object != null &&
                object.getClass().isArray() &&
                QualifiedValue.class.isAssignableFrom(object.getClass().getComponentType());
    }

    /**
     * Defaults to Good_Unspecified quality and the current time when the header omits them.
     */
    private static Optional<Triple<String, QualityCode, Long>> parseMeta(JsonElement element) {
        return parseMeta(element, QualityCode.Good_Unspecified, System.currentTimeMillis());
    }

    /**
     * Only a JSON object with a "$" key has metadata; "$" must be an array whose first element is
     * the type string, with the quality at index 1 and the timestamp at index 2, each optional.
     * Example: {"$":["map"]} gives ("map", defaultQuality, defaultTimestamp). Any other element
     * gives an empty result.
     */
    private static Optional<Triple<String, QualityCode, Long>> parseMeta(JsonElement element, QualityCode defaultQuality, long defaultTimestamp) {
        if (element.isJsonObject() && element.getAsJsonObject().has("$")) {
            QualityCode quality = defaultQuality;
            long timestamp = defaultTimestamp;

            JsonObject obj = element.getAsJsonObject();
            JsonArray info = obj.get("$").getAsJsonArray();
            String type = info.get(0).getAsString();
            if (info.size() >= 2) {
                quality = decodeQuality(info.get(1));
            }
            if (info.size() >= 3) {
                timestamp = info.get(2).getAsLong();
            }
            return Optional.of(Triple.of(type, quality, timestamp));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Trivially wraps dataset into a $ type.
     *
     * {@code
     * { $: ["ds", quality, timestamp],
     *   $columns: [...
     * }
     */
    public static class DollarQualifiedDatasetEncoder implements JsonSerializer<Dataset> {

        /**
         * Always stamps Good_Unspecified quality and the current time, so the output matches
         * DatasetNode.toJson in shape and nodeFromJson reads it back as a DatasetNode.
         */
        @Override
        public JsonElement serialize(Dataset dataset, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject obj = newDollarQualifiedObject("ds", QualityCode.Good_Unspecified, System.currentTimeMillis());
            obj.add("$columns", JsonDataset.toColumns(dataset));
            return obj;
        }
    }
}
