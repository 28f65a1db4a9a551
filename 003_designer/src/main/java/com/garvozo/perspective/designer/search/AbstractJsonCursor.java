/*
 * Makes the strings in a JSON object tree searchable and editable through find/replace. Each
 * object or array gets its own nested cursor, so a level is only walked when that nested cursor's
 * initialize runs. String values become results that write an edit back into the same JSON node
 * and then tell the context the view changed. Subclasses can narrow the walk with predicate,
 * report keys with isSearchKeys, and change the labels with getLocation and getProperty. The
 * context, view path and component path are shared by every nested cursor through the outer
 * instance.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.ignition.designer.findreplace.DefaultSearchObject;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AbstractJsonCursor extends AbstractDeferredCursor {

    /**
     * Opens the view, reports edits and decides whether results may be edited, so every result
     * built below depends on it.
     */
    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final StringPath componentPath;
    /**
     * Nullable; when null the cursor yields no results at all.
     */
    private final JsonObject rootObject;

    AbstractJsonCursor(
        @NonNull ViewSearchContext context,
        @NonNull ResourcePath viewPath,
        @NonNull StringPath componentPath,
        @Nullable JsonObject rootObject
    ) {
        this.context = context;
        this.viewPath = viewPath;
        this.componentPath = componentPath;
        this.rootObject = rootObject;
    }

    /**
     * Hook that defaults to false; when true, each visited key is also reported, as a read-only
     * result.
     */
    protected boolean isSearchKeys() {
        return false;
    }

    @Override
    protected void initialize() {
        if (rootObject != null) {
            // Walking starts from JsonPath.ROOT, and each child path is built from its parent by
            // createChildPath.
            addSearchCursor(new ObjectSearchCursor(JsonPath.ROOT, rootObject));
        }
    }

    /**
     * Only string primitives become results; numbers, booleans and JSON null are passed over.
     */
    private boolean isString(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    /**
     * Filter applied to every child path before anything else; returning false drops that element
     * and, since no nested cursor is added for it, its whole subtree too.
     */
    protected boolean predicate(JsonPath path) {
        return true;
    }

    class ObjectSearchCursor extends AbstractDeferredCursor {

        final JsonPath propertyPath;
        final JsonObject object;

        ObjectSearchCursor(JsonPath propertyPath, JsonObject object) {
            this.propertyPath = propertyPath;
            this.object = object;
        }

        @Override
        protected void initialize() {
            // For example, with {"a": {"b": "x"}} this loop finds "a", an object, and adds a
            // nested cursor for ROOT.a; that cursor's own pass then finds "b" and reports "x"
            // under ROOT.a.b.
            for (String key : object.keySet()) {
                JsonElement element = object.get(key);
                JsonPath childPath = propertyPath.createChildPath(key);

                if (!predicate(childPath)) {
                    continue;
                }

                if (isSearchKeys()) {
                    // Key results get their location suffixed so they can be told apart from value
                    // results at the same path.
                    addSearchObject(DefaultSearchObject.newBuilder()
                        .setLocation(getLocation() + " (property key)")
                        .setPropertyName(getProperty(childPath))
                        .setValue(key)
                        .onLocate(() -> context.open(viewPath))
                        .setMutable(false)
                        .build());
                }

                // The object, array and string checks cannot overlap for one element, so each
                // element leads to at most one nested cursor or value result.
                if (element.isJsonObject()) {
                    addSearchCursor(new ObjectSearchCursor(childPath, element.getAsJsonObject()));
                }

                if (element.isJsonArray()) {
                    addSearchCursor(new ArraySearchCursor(childPath, element.getAsJsonArray()));
                }

                if (isString(element)) {
                    addSearchObject(DefaultSearchObject.newBuilder()
                        .setLocation(getLocation())
                        .setPropertyName(getProperty(childPath))
                        .setValue(element.getAsString())
                        .whenAltered(newText -> {
                            // addProperty overwrites the existing string under the same key in the
                            // live object, then the context is notified so the view picks up the
                            // change.
                            object.addProperty(key, newText);
                            context.notifyViewUpdated(viewPath);
                        })
                        .onLocate(() -> context.open(viewPath))
                        .setMutable(context.isLocal(viewPath))
                        .build());
                }
            }
        }
    }

    class ArraySearchCursor extends AbstractDeferredCursor {

        final JsonPath propertyPath;
        final JsonArray array;

        ArraySearchCursor(JsonPath propertyPath, JsonArray array) {
            this.propertyPath = propertyPath;
            this.array = array;
        }

        @Override
        protected void initialize() {
            for (int index = 0; index < array.size(); index++) {
                JsonElement element = array.get(index);
                JsonPath childPath = propertyPath.createChildPath(index);

                if (!predicate(childPath)) {
                    continue;
                }

                if (element.isJsonObject()) {
                    addSearchCursor(new ObjectSearchCursor(childPath, element.getAsJsonObject()));
                }

                if (element.isJsonArray()) {
                    addSearchCursor(new ArraySearchCursor(childPath, element.getAsJsonArray()));
                }

                if (isString(element)) {
                    // The lambda needs an effectively final copy because the loop variable keeps
                    // changing.
                    int finalIndex = index;
                    addSearchObject(DefaultSearchObject.newBuilder()
                        .setLocation(getLocation())
                        .setPropertyName(getProperty(childPath))
                        .setValue(element.getAsString())
                        .whenAltered(newText -> {
                            // Replaces the element in place at the index captured when the cursor
                            // walked the array.
                            array.set(finalIndex, new JsonPrimitive(newText));
                            context.notifyViewUpdated(viewPath);
                        })
                        .onLocate(() -> context.open(viewPath))
                        .setMutable(context.isLocal(viewPath))
                        .build());
                }
            }
        }
    }

    /**
     * Default label is the component's location; subclasses wrap it with extra detail.
     */
    protected String getLocation() {
        return context.getComponentLocation(viewPath, componentPath);
    }

    /**
     * Property labels are the JsonPath's own string form.
     */
    protected String getProperty(JsonPath propertyPath) {
        return propertyPath.toString();
    }
}
