/*
 * Checks UndoWriteProperty against a recording DesignAdapter: a JDK dynamic proxy appends the
 * first argument of every call to sent, so the tests read the sent changes in order. fromClient
 * builds the object from client-style JSON describing a write of red to props.style.color on
 * components 0:0 and 0:1, where 0:0 had an old value and 0:1 had none. The extra member chosen by
 * each test decides whether removals address the property by name or by list index.
 */
package com.garvozo.perspective.designer.workspace.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.DesignAdapter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UndoWritePropertyTest {
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
    private final List<Object> sent = new ArrayList<>();
    /**
     * Any adapter method records its first argument and returns null, so the tests check what was
     * sent rather than any effect.
     */
    private final DesignAdapter adapter = (DesignAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {DesignAdapter.class}, (proxy, method, args) -> {
            sent.add(args[0]);
            return null;
        });

    /** The write of props.style.color on two components, as the client reports it. */
    private UndoWriteProperty fromClient(String nameOrIndex) {
        // The undo entry for 0:1 has no value, which marks that property as absent before the
        // write; valueAsJson is a JSON string whose contents are the quoted text red.
        String json = "{\"change\":{\"componentIndexPaths\":[\"0:0\",\"0:1\"],\"scope\":\"props\","
            + "\"propertyPath\":\"style.color\",\"valueAsJson\":\"\\\"red\\\"\"},"
            + "\"undo\":[{\"componentIndexPath\":\"0:0\",\"value\":{\"v\":\"blue\"}},{\"componentIndexPath\":\"0:1\"}],"
            + "\"pathToParent\":\"style\"," + nameOrIndex + "}";
        return new UndoWriteProperty(adapter, gson.fromJson(json, UndoWriteProperty.WriteInfo.class));
    }

    @Test
    void undoRestoresOldValuesAndRemovesWhatDidNotExist() {
        UndoWriteProperty write = fromClient("\"name\":\"color\"");
        assertEquals("Write to \"style.color\"", write.getDescription());

        // execute sends one write covering both paths.
        assertTrue(write.execute());
        assertEquals(List.of("0:0", "0:1"), ((WritePropertyChange) sent.get(0)).componentIndexPaths);

        // Undo splits by prior state: 0:0 gets its old value back through a write, 0:1 is removed
        // as the child color of style; three calls in total confirm nothing else was sent.
        assertTrue(write.undo());
        WritePropertyChange restore = (WritePropertyChange) sent.get(1);
        assertEquals(List.of("0:0"), restore.componentIndexPaths);
        assertEquals(PropertyType.props, restore.scope);
        assertEquals("style.color", restore.propertyPath);
        // Compared as parsed JSON so spacing and member order in valueAsJson do not matter.
        assertEquals(JsonParser.parseString("{\"v\":\"blue\"}"), JsonParser.parseString(restore.valueAsJson));
        RemovePropertyChange remove = (RemovePropertyChange) sent.get(2);
        assertEquals(List.of("0:1"), remove.componentIndexPaths);
        assertEquals("style", remove.pathToParent);
        assertEquals("color", remove.name);
        assertEquals(3, sent.size());
    }

    @Test
    void listItemsThatDidNotExistAreRemovedByIndex() {
        // With index 3 and no name, the removal targets item 3 of the parent list; the given
        // description replaces the generated one.
        UndoWriteProperty write = fromClient("\"index\":3,\"description\":\"Add item\"");
        assertEquals("Add item", write.getDescription());
        // No execute first, so sent.get(0) is the write restoring 0:0 and sent.get(1) is the
        // removal for 0:1.
        write.undo();

        RemovePropertyChange remove = (RemovePropertyChange) sent.get(1);
        assertNull(remove.name);
        assertEquals(3, remove.index);
    }
}
