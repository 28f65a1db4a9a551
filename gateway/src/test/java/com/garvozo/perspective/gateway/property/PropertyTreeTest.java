/*
 * Tests a property tree built from JSON whose reads and writes run on an execution queue backed by
 * one thread. The tests cover writes that replace or create nodes, listener delivery by path,
 * origin and coalescing, merges that spare values others wrote, and round trips of plain Java
 * values through the tree's JSON. Tree access goes through onQueue, which waits for the work. Each
 * check therefore sees the writes and change events of earlier calls.
 */
package com.garvozo.perspective.gateway.property;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.perspective.common.property.Origin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropertyTreeTest {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutionQueue queue = new ExecutionQueue(executor);

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    /** Runs on the tree's queue; a later call also waits for the change events queued by an earlier one. */
    private <T> T onQueue(FragileSupplier<T> work) throws Exception {
        // Waits at most five seconds, so a stuck queue fails the test with a timeout instead of
        // hanging it.
        return queue.runOrSubmit(work).get(5, TimeUnit.SECONDS);
    }

    private PropertyTree tree(String json) {
        return new PropertyTree((JsonObject) JsonParser.parseString(json), queue);
    }

    private static Object value(PropertyTree tree, String path) {
        // The string absent marks a missing path, so it can be told apart from a stored null.
        return tree.read(path).map(QualifiedValue::getValue).orElse("absent");
    }

    @Test
    void writesReplaceNodesAndCreateOnlyUnderAParentOfTheKeysKind() throws Exception {
        PropertyTree tree = tree("{\"a\":{\"b\":1},\"list\":[1,2]}");
        Date date = new Date(1_000L);

        onQueue(() -> {
            // a is an object, so the new key c is created under it.
            tree.write("a.c", new JsonPrimitive("x"), Origin.Browser, null);
            tree.write("a.b", new BasicQualifiedValue(date), Origin.Binding, null);
            // list[1] replaces 2 with 20, and list[2], one past the end, appends 30.
            tree.write("list[1]", new JsonPrimitive(20), Origin.Browser, null);
            tree.write("list[2]", new JsonPrimitive(30), Origin.Browser, null);
            // A named key under an array and any key under a missing parent are not created, as
            // the later reads show.
            tree.write("list.key", new JsonPrimitive(1), Origin.Browser, null);
            tree.write("missing.c", new JsonPrimitive(1), Origin.Browser, null);
            return null;
        });

        assertEquals("x", onQueue(() -> value(tree, "a.c")));
        assertEquals(date, onQueue(() -> value(tree, "a.b")));
        assertEquals(List.of(1, 20, 30), onQueue(() -> Arrays.stream((QualifiedValue[]) value(tree, "list"))
            .map(QualifiedValue::getValue).collect(java.util.stream.Collectors.toList())));
        assertFalse(onQueue(() -> tree.hasProperty("missing")));
        assertEquals(List.of("a", "list"), onQueue(tree::getRootKeys));
    }

    @Test
    void listenersHearTheirPathItsDescendantsAndAncestorsOnceABatch() throws Exception {
        PropertyTree tree = tree("{\"a\":{\"b\":{\"c\":1},\"d\":2}}");
        List<String> heard = new ArrayList<>();
        List<Object> coalesced = new ArrayList<>();
        List<String> bindingOnly = new ArrayList<>();
        tree.subscribe("a.b", Origin.ANY, e -> heard.add(e.path.toString()));
        // The trailing true coalesces delivery, so the three writes in the batch reach this
        // listener as a single event.
        tree.subscribe("a", Origin.ANY, e -> coalesced.add(e.readValue().getValue()), true);
        // Only Binding-origin changes pass this filter, and every write here comes from the
        // Browser.
        tree.subscribe("a.b", Set.of(Origin.Binding), e -> bindingOnly.add(e.path.toString()));

        onQueue(() -> {
            tree.write("a.b.c", new JsonPrimitive(5), Origin.Browser, null);
            tree.write("a.d", new JsonPrimitive(6), Origin.Browser, null);
            tree.write("a", JsonParser.parseString("{\"b\":{\"c\":7}}"), Origin.Browser, null);
            return null;
        });
        // An empty job queued after the batch finishes only after the change events that batch
        // queued have run.
        onQueue(() -> null);

        // The two events are a.b.c below a.b and the replaced a above it. The sibling a.d is
        // neither.
        assertEquals(2, heard.size(), heard.toString());
        assertEquals(1, coalesced.size());
        assertTrue(bindingOnly.isEmpty());
    }

    @Test
    void mergeKeepsValuesOthersWroteAndPruneDropsOnlyProjectOwnedKeys() throws Exception {
        PropertyTree tree = tree("{\"x\":1,\"y\":2,\"z\":3}");

        onQueue(() -> {
            tree.write("y", new JsonPrimitive(20), Origin.Binding, null);
            tree.write("w", new JsonPrimitive(5), Origin.Script, null);
            // After this merge, project-owned x takes 10, and y keeps the binding's 20 over 99. z,
            // absent from the merged object, is dropped, while the script's w stays.
            tree.merge((JsonObject) JsonParser.parseString("{\"x\":10,\"y\":99}"), true, false);
            return null;
        });

        assertEquals(10, onQueue(() -> value(tree, "x")));
        assertEquals(20, onQueue(() -> value(tree, "y")));
        assertEquals("absent", onQueue(() -> value(tree, "z")));
        assertEquals(5, onQueue(() -> value(tree, "w")));
    }

    @Test
    void plainValuesAreStoredInTheDollarFormAndItsJsonReadsBackTheSame() throws Exception {
        PropertyTree tree = tree("{}");
        Date when = new Date(1_700_000_000_000L);
        // Built from Uncertain with a diagnostic message; both the code and the message must
        // survive the round trip.
        QualityCode stale = new QualityCode(QualityCode.Uncertain, "stale");
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("when", when);
        object.put("tags", List.of("a", "b"));
        object.put("q", new BasicQualifiedValue(3, QualityCode.Bad, when));

        onQueue(() -> {
            // The outer quality and timestamp stay on obj, while the map's date, list and nested
            // qualified value become child nodes.
            tree.write("obj", new BasicQualifiedValue(object, stale, new Date(42L)), Origin.Script, null);
            return null;
        });
        // A second tree is built from the first one's JSON, and the loop expects the same reads
        // from both.
        PropertyTree copy = onQueue(() -> new PropertyTree(tree.toJson(), queue));

        for (PropertyTree t : List.of(tree, copy)) {
            QualifiedValue obj = onQueue(() -> t.read("obj").orElseThrow());
            assertEquals(stale.getCode(), obj.getQuality().getCode());
            assertEquals("stale", obj.getQuality().getDiagnosticMessage());
            assertEquals(42L, obj.getTimestamp().getTime());
            assertEquals(when, onQueue(() -> value(t, "obj.when")));
            assertArrayEquals(new Object[] {"a", "b"}, onQueue(() -> Arrays.stream((QualifiedValue[]) value(t, "obj.tags"))
                .map(QualifiedValue::getValue).toArray()));
            QualifiedValue q = onQueue(() -> t.read("obj.q").orElseThrow());
            // The nested qualified value keeps its own value and Bad quality rather than taking
            // obj's stale one.
            assertEquals(3, q.getValue());
            assertEquals(QualityCode.Bad.getCode(), q.getQuality().getCode());
        }
    }
}
