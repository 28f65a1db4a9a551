/*
 * Exposes a map component's view state and navigation commands to Python scripts through
 * @ScriptCallable methods. Each command method parses its script arguments into a PyArgumentMap,
 * copies the named ones into a JSON payload with buildPayloadWithParams, and passes it to the
 * inherited fireEvent under a kebab-case event name from MapStateModifyingEvents. Incoming event
 * messages go the other way through handleEvent, which caches zoom, center, bounds, bounding-box
 * string and size in instance fields. The get* methods only read those cached fields, so they
 * return whatever the last matching message carried.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.adapters.PyDocumentObjectAdapter;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;

import java.util.Arrays;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class MapModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.display.map";
    /**
     * One converter per delegate, used by buildPayloadWithParams to turn dictionary-typed script
     * arguments (latLng, point, latLngBounds, options) into JSON trees.
     */
    private final Gson gson = new Gson();

    /**
     * Cached state starts as zoom 0, empty JSON objects and an empty string, and keeps those
     * values until handleEvent receives the matching message.
     */
    private int zoom = 0;
    private JsonObject size = new JsonObject();
    private JsonObject center = new JsonObject();
    private JsonObject bounds = new JsonObject();
    private String boundsAsBBoxString = "";

    public MapModelDelegate(Component component) {
        super(component);
    }

    @ScriptCallable
    public int getZoom() {
        return zoom;
    }

    @ScriptCallable
    public PyDictionary getSize() {
        // A new Document and Python dictionary are built from the cached JsonObject on every call;
        // before any get-size message this gives an empty dictionary.
        return (PyDictionary) new PyDocumentObjectAdapter(new Document(size)).toDict();
    }

    @ScriptCallable
    public PyDictionary getCenter() {
        return (PyDictionary) new PyDocumentObjectAdapter(new Document(center)).toDict();
    }

    @ScriptCallable
    public PyDictionary getBounds() {
        return (PyDictionary) new PyDocumentObjectAdapter(new Document(bounds)).toDict();
    }

    @ScriptCallable
    public String getBoundsAsBBoxString() {
        return boundsAsBBoxString;
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "delta", "options" },
        types = { Integer.class, PyDictionary.class }
    )
    public void zoomIn(PyObject[] pyArgs, String[] keywords) {
        // The class and method name given here let interpretPyArgs match positional and keyword
        // script arguments against the @KeywordArgs names and types above; every command method
        // below follows this same pattern.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "zoomIn");
        // Only delta and options are copied, and any that were not supplied are left out, so
        // zoomIn(delta=2) fires zoom-in with {"delta": 2}.
        fireEvent(MapStateModifyingEvents.ZOOM_IN, buildPayloadWithParams(args, ParamKey.DELTA, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "delta", "options" },
        types = { Integer.class, PyDictionary.class }
    )
    public void zoomOut(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "zoomOut");
        fireEvent(MapStateModifyingEvents.ZOOM_OUT, buildPayloadWithParams(args, ParamKey.DELTA, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "zoom", "options" },
        types = { Integer.class, PyDictionary.class }
    )
    public void setZoom(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "setZoom");
        fireEvent(MapStateModifyingEvents.SET_ZOOM, buildPayloadWithParams(args, ParamKey.ZOOM, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLng", "point", "zoom", "options" },
        types = { PyDictionary.class, PyDictionary.class, Integer.class, PyDictionary.class }
    )
    public void setZoomAround(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "setZoomAround");
        // A point takes precedence over a latLng, so only one location key reaches the payload;
        // with both supplied, latLng is dropped, and with neither, the payload holds at most zoom
        // and options.
        final String location = (args.getArg(ParamKey.POINT) != null)
            ? ParamKey.POINT
            : ParamKey.LATLNG;
        fireEvent(
            MapStateModifyingEvents.SET_ZOOM_AROUND,
            buildPayloadWithParams(args, location, ParamKey.ZOOM, ParamKey.OPTIONS)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLngBounds", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void fitBounds(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "fitBounds");
        fireEvent(
            MapStateModifyingEvents.FIT_BOUNDS,
            buildPayloadWithParams(args, ParamKey.LATLNG_BOUNDS, ParamKey.OPTIONS)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = "options",
        types = { PyDictionary.class }
    )
    public void fitWorld(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "fitWorld");
        // Options is the only parameter here, so calling fitWorld() with no arguments fires
        // fit-world with an empty JSON object.
        fireEvent(MapStateModifyingEvents.FIT_WORLD, buildPayloadWithParams(args, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLng", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void panTo(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "panTo");
        fireEvent(MapStateModifyingEvents.PAN_TO, buildPayloadWithParams(args, ParamKey.LATLNG, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "point", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void panBy(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "panBy");
        // The point dictionary is serialized as-is; its keys are not checked here.
        fireEvent(MapStateModifyingEvents.PAN_BY, buildPayloadWithParams(args, ParamKey.POINT, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLng", "zoom", "options" },
        types = { PyDictionary.class, Integer.class, PyDictionary.class }
    )
    public void flyTo(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "flyTo");
        fireEvent(
            MapStateModifyingEvents.FLY_TO,
            buildPayloadWithParams(args, ParamKey.LATLNG, ParamKey.ZOOM, ParamKey.OPTIONS)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLngBounds", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void flyToBounds(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "flyToBounds");
        fireEvent(
            MapStateModifyingEvents.FLY_TO_BOUNDS,
            buildPayloadWithParams(args, ParamKey.LATLNG_BOUNDS, ParamKey.OPTIONS)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLngBounds", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void panInsideBounds(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            pyArgs,
            keywords,
            MapModelDelegate.class,
            "panInsideBounds"
        );
        fireEvent(
            MapStateModifyingEvents.PAN_INSIDE_BOUNDS,
            buildPayloadWithParams(args, ParamKey.LATLNG_BOUNDS, ParamKey.OPTIONS)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = { "latLng", "options" },
        types = { PyDictionary.class, PyDictionary.class }
    )
    public void panInside(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, MapModelDelegate.class, "panInside");
        fireEvent(MapStateModifyingEvents.PAN_INSIDE, buildPayloadWithParams(args, ParamKey.LATLNG, ParamKey.OPTIONS));
    }

    @Override
    protected void onStartup() {
        // no startup/shutdown necessary at this time
    }

    @Override
    protected void onShutdown() {
        // no startup/shutdown necessary at this time
    }

    @Override
    public void handleEvent(EventFiredMsg message) {
        // Each case reads one key from the event body; JsonObject.get returns null for an absent
        // key, so a message lacking that key throws a NullPointerException on the following getAs*
        // call and leaves the field unchanged.
        JsonObject event = message.getEvent();
        String eventName = message.getEventName();
        // Switching on a String compares by equals, so the MapStateEvents constants must match the
        // incoming event names exactly.
        switch (eventName) {
            case MapStateEvents.GET_CENTER:
                center = event.get(ParamKey.LATLNG).getAsJsonObject();
                break;
            case MapStateEvents.GET_BOUNDS:
                bounds = event.get(ParamKey.LATLNG_BOUNDS).getAsJsonObject();
                break;
            case MapStateEvents.GET_BOUNDS_BBOX:
                boundsAsBBoxString = event.get(ParamKey.BBOX_BOUNDS).getAsString();
                break;
            case MapStateEvents.GET_ZOOM:
                zoom = event.get(ParamKey.ZOOM).getAsInt();
                break;
            case MapStateEvents.GET_SIZE:
                // A fresh object replaces size rather than being mutated, and only width and
                // height are copied as ints; {"width":800,"height":600,"x":0} becomes
                // {"width":800,"height":600}.
                JsonObject newSize = new JsonObject();
                JsonObject eventObj = event.get(ParamKey.SIZE).getAsJsonObject();
                // If either dimension is missing, size is replaced by an empty object rather than
                // keeping its previous value.
                if (eventObj.has("width") && eventObj.has("height")) {
                    newSize.addProperty("width", eventObj.get("width").getAsInt());
                    newSize.addProperty("height", eventObj.get("height").getAsInt());
                }
                size = newSize;
                break;
            default:
                // Names with no case here are logged and ignored, leaving all cached state
                // unchanged.
                log.warnf(
                    "The event %s is not a valid MapModelDelegate event request.",
                    eventName
                );
        }
    }

    private JsonObject buildPayloadWithParams(
        PyArgumentMap args,
        String... paramKeys
    ) {
        // Builds a JSON object holding only the requested keys that have non-null arguments,
        // filled in the order paramKeys lists them.
        JsonObject payload = new JsonObject();
        Arrays.asList(paramKeys)
            .forEach(key ->
                {
                    // There is no default branch, so a key not handled below is skipped without
                    // any error.
                    switch (key) {
                        case ParamKey.LATLNG:
                            // Checking getArg for null before adding means omitted script
                            // arguments are absent from the payload instead of being sent as JSON
                            // null.
                            if (args.getArg(ParamKey.LATLNG) != null) {
                                payload.add(
                                    ParamKey.LATLNG,
                                    gson.toJsonTree(args.getArg(ParamKey.LATLNG))
                                );
                            }
                            break;
                        case ParamKey.LATLNG_BOUNDS:
                            if (args.getArg(ParamKey.LATLNG_BOUNDS) != null) {
                                payload.add(
                                    ParamKey.LATLNG_BOUNDS,
                                    gson.toJsonTree(args.getArg(ParamKey.LATLNG_BOUNDS))
                                );
                            }
                            break;
                        case ParamKey.OPTIONS:
                            if (args.getArg(ParamKey.OPTIONS) != null) {
                                payload.add(
                                    ParamKey.OPTIONS,
                                    gson.toJsonTree(args.getArg(ParamKey.OPTIONS))
                                );
                            }
                            break;
                        case ParamKey.DELTA:
                            if (args.getArg(ParamKey.DELTA) != null) {
                                // Numeric arguments are written with getIntArg as plain JSON
                                // numbers, whereas dictionary arguments go through
                                // gson.toJsonTree.
                                payload.addProperty(
                                    ParamKey.DELTA,
                                    args.getIntArg(ParamKey.DELTA)
                                );
                            }
                            break;
                        case ParamKey.ZOOM:
                            if (args.getArg(ParamKey.ZOOM) != null) {
                                payload.addProperty(
                                    ParamKey.ZOOM,
                                    args.getIntArg(ParamKey.ZOOM)
                                );
                            }
                            break;
                        case ParamKey.POINT:
                            if (args.getArg(ParamKey.POINT) != null) {
                                payload.add(
                                    ParamKey.POINT,
                                    gson.toJsonTree(args.getArg(ParamKey.POINT))
                                );
                            }
                            break;
                    }
                }
            );

        return payload;
    }

    /**
     * A collection of all the map events intended to pull the current state of the map from the client.
     */
    private static class MapStateEvents {

        /**
         * Event names accepted by handleEvent; each value is compared against
         * EventFiredMsg.getEventName().
         */
        static final String GET_ZOOM = "get-zoom";
        static final String GET_CENTER = "get-center";
        static final String GET_BOUNDS = "get-bounds";
        static final String GET_BOUNDS_BBOX = "get-bounds-bbox";
        static final String GET_MIN_ZOOM = "get-min-zoom";
        static final String GET_MAX_ZOOM = "get-max-zoom";
        static final String GET_SIZE = "get-size";
    }

    /**
     * A collection of all of the known parameter keys that will be serialized into JSON.
     */
    private static class ParamKey {

        /**
         * These strings serve both as payload keys in outgoing events and as the keys read from
         * incoming event bodies.
         */
        static final String LATLNG = "latLng";
        static final String LATLNG_BOUNDS = "latLngBounds";
        static final String BBOX_BOUNDS = "bboxBounds";
        static final String OPTIONS = "options";
        static final String DELTA = "delta";
        static final String ZOOM = "zoom";
        static final String POINT = "point";
        static final String SIZE = "size";
    }

    /**
     * A collection of all the map events that modify the state of the map.
     */
    private static class MapStateModifyingEvents {

        /**
         * Event names passed to fireEvent by the script command methods, one per command.
         */
        static final String FIT_BOUNDS = "fit-bounds";
        static final String FIT_WORLD = "fit-world";
        static final String FLY_TO = "fly-to";
        static final String FLY_TO_BOUNDS = "fly-to-bounds";
        static final String PAN_BY = "pan-by";
        static final String PAN_INSIDE = "pan-inside";
        static final String PAN_INSIDE_BOUNDS = "pan-inside-bounds";
        static final String PAN_TO = "pan-to";
        static final String SET_ZOOM = "set-zoom";
        static final String SET_ZOOM_AROUND = "set-zoom-around";
        static final String ZOOM_IN = "zoom-in";
        static final String ZOOM_OUT = "zoom-out";
    }
}
