package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ScriptCallable;

import java.util.Arrays;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class GoogleMapModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.display.google-map";

    /**
     * A single Gson instance serves every payload this delegate builds. It is used only to turn
     * dictionary arguments into JSON trees.
     */
    private final Gson gson = new Gson();

    public GoogleMapModelDelegate(Component component) {
        super(component);
    }

    /**
     * Sets the google maps view to contain the given {@code bounds}, rendered using the given {@code options}.
     *
     * <p>If a pad is desired around the edge of the view in the {@code options}, the padding should be a vector,
     * given the names {@code x} and {@code y}.
     *
     * <p>The vector can be acquired by:
     *
     *      padding = app.utils.geometry.vector(x=number, y=number)
     *
     * @param latLngBounds the boarders of the google maps view.
     * @param options the options to render the view with.
     */
    @ScriptCallable
    @KeywordArgs(names = {"latLngBounds", "options"}, types = {PyDictionary.class, PyDictionary.class})
    public void fitBounds(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "fitBounds");
        // Both members are optional. An argument left as None is dropped, so the event may carry
        // only bounds, only options, or neither.
        fireEvent("fit-bounds", buildPayloadWithParams(args, ParamKey.LATLNG_BOUNDS, ParamKey.OPTIONS));
    }

    /**
     * Pans the map by the specified number of pixels in the x and y directions. Panning by the values (x, y) will move
     * elements on the screen by x in the horizontal direction and by y in the vertical direction.
     *
     * <p>The vector of values of x and y can be acquired by:
     *
     *     pixel = app.utils.geometry.vector(x=number, y=number)
     *
     * @param valueX the x value of the vector defining how much to pan in the horizontal direction.
     * @param valueY the y value of the vector defining how much to pan in the vertical direction.
     */
    @ScriptCallable
    @KeywordArgs(names = {"valueX", "valueY"}, types = {Double.class, Double.class})
    public void panBy(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "panBy");
        // Unlike the dictionary arguments elsewhere, the pan offset travels as two separate
        // numbers. For example, valueX=50 and valueY=-20 give {"valueX": 50.0, "valueY": -20.0}.
        fireEvent("pan-by", buildPayloadWithParams(args, ParamKey.VALUE_X, ParamKey.VALUE_Y));
    }

    /**
     * Pans the map to the given map-coordinate {@code latLng}.
     *
     * <p>The map-coordinate {@code latLng} can be acquired by:
     *
     *     latLng = app.utils.geometry.latLng(lat=number, lng=number)
     *
     * @param latLng the valid map-latLng to pan the google maps view to.
     */
    @ScriptCallable
    @KeywordArgs(names = "latLng", types = PyDictionary.class)
    public void panTo(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "panTo");
        // If latLng is None, the event is still fired, with an empty payload.
        fireEvent("pan-to", buildPayloadWithParams(args, ParamKey.LATLNG));
    }


    /**
     * Sets the google maps view to contain the given {@code bounds}.
     *
     * <p>If a pad is desired around the edge of the view in the {@code options}, the padding should be a vector,
     * given the names {@code x} and {@code y}.
     *
     * <p>The vector can be acquired by:
     *
     *      padding = app.utils.geometry.vector(x=number, y=number)
     *
     * @param latLngBounds the boarders of the google maps view.
     * @param options the options to render the view with.
     */
    @ScriptCallable
    @KeywordArgs(names = {"latLngBounds", "options"}, types = {PyDictionary.class, PyDictionary.class})
    public void panToBounds(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "panToBounds");
        // The payload has the same shape as in fitBounds; only the event name differs.
        fireEvent("pan-to-bounds", buildPayloadWithParams(args, ParamKey.LATLNG_BOUNDS, ParamKey.OPTIONS));
    }

    /**
     * Sets the center of a map using the given map-coordinate {@code latLng}.
     *
     * <p>The map-coordinate {@code latLng} can be acquired by:
     *
     *     latLng = app.utils.geometry.latLng(lat=number, lng=number)
     *
     * @param latLng the valid map-latLng to center the google maps view upon.
     */
    @ScriptCallable
    @KeywordArgs(names = "latLng", types = PyDictionary.class)
    public void setCenter(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setCenter");
        fireEvent("set-center", buildPayloadWithParams(args, ParamKey.LATLNG));
    }

    /**
     * Allows the user to interact with the clickable icons, which represent points of interest like
     * restaurants and parks.
     *
     * @param value the switch value to map clicks or not.
     */
    @ScriptCallable
    @KeywordArgs(names = "value", types = Boolean.class)
    public void setClickableIcons(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setClickableIcons");
        // The value is read with getBooleanArg, so the payload holds a JSON boolean.
        fireEvent("set-clickable-icons", buildPayloadWithParams(args, ParamKey.VALUE));
    }

    /**
     * Sets the heading of the map to a given angle in degrees.
     *
     * @param heading the angle in degrees to set the heading to.
     */
    @ScriptCallable
    @KeywordArgs(names = "heading", types = Double.class)
    public void setHeading(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setHeading");
        // Heading, tilt and zoom are all read as doubles, and no range is enforced. A heading of
        // 400, for example, is sent as 400.0.
        fireEvent("set-heading", buildPayloadWithParams(args, ParamKey.HEADING));
    }

    /**
     * Sets the map-type of the google map view.
     *
     * @param mapTypeId the desired map type, which can be:
     *
     *                   (1) roadmap: displays the default road map view. The default map type.
     *                   (2) satellite: displays Google Earth satellite images.
     *                   (3) hybrid: displays a mixture of normal and satellite views.
     *                   (4) terrain: displays a physical map based on terrain information.
     */
    @ScriptCallable
    @KeywordArgs(names = "mapTypeId", types = String.class)
    public void setMapTypeId(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setMapTypeId");
        // The string is forwarded as given; nothing here limits it to the four types listed above.
        fireEvent("set-map-type-id", buildPayloadWithParams(args, ParamKey.MAP_TYPE_ID));
    }

    /**
     * Sets the tilt of the map to a given angle in degrees.
     *
     * @param tilt the angle in degrees to tilt the map by.
     */
    @ScriptCallable
    @KeywordArgs(names = "tilt", types = Double.class)
    public void setTilt(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setTilt");
        fireEvent("set-tilt", buildPayloadWithParams(args, ParamKey.TILT));
    }

    /**
     * Sets the zoom of the map given the provided zoom level.
     *
     * @param zoom the zoom level to set the view of the map to show.
     */
    @ScriptCallable
    @KeywordArgs(names = "zoom", types = Double.class)
    public void setZoom(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GoogleMapModelDelegate.class, "setZoom");
        fireEvent("set-zoom", buildPayloadWithParams(args, ParamKey.ZOOM));
    }

    /**
     * There is nothing to set up or tear down; the only field is the Gson instance.
     */
    @Override
    protected void onStartup() { }

    @Override
    protected void onShutdown() { }

    private JsonObject buildPayloadWithParams(PyArgumentMap args, String... paramKeys) {

        JsonObject payload = new JsonObject();
        // Dictionary-valued keys go through gson.toJsonTree. Scalar keys use the typed getters, so
        // the JSON holds a plain number, string or boolean.
        Arrays.asList(paramKeys).forEach(key -> {
            switch(key) {
                case ParamKey.LATLNG:
                    if(args.getArg(ParamKey.LATLNG) != null) {
                        payload.add(ParamKey.LATLNG, gson.toJsonTree(args.getArg(ParamKey.LATLNG)));
                    }
                    break;
                case ParamKey.LATLNG_BOUNDS:
                    if(args.getArg(ParamKey.LATLNG_BOUNDS) != null ) {
                        payload.add(ParamKey.LATLNG_BOUNDS, gson.toJsonTree(args.getArg(ParamKey.LATLNG_BOUNDS)));
                    }
                    break;
                case ParamKey.OPTIONS:
                    if(args.getArg(ParamKey.OPTIONS) != null) {
                        payload.add(ParamKey.OPTIONS, gson.toJsonTree(args.getArg(ParamKey.OPTIONS)));
                    }
                    break;
                case ParamKey.HEADING:
                    if(args.getArg(ParamKey.HEADING) != null) {
                        payload.addProperty(ParamKey.HEADING, args.getDoubleArg(ParamKey.HEADING));
                    }
                    break;
                case ParamKey.MAP_TYPE_ID:
                    if(args.getArg(ParamKey.MAP_TYPE_ID) != null) payload.addProperty(ParamKey.MAP_TYPE_ID, args.getStringArg(ParamKey.MAP_TYPE_ID));
                    break;
                case ParamKey.TILT:
                    if(args.getArg(ParamKey.TILT) != null) payload.addProperty(ParamKey.TILT, args.getDoubleArg(ParamKey.TILT));
                    break;
                case ParamKey.VALUE:
                    if(args.getArg(ParamKey.VALUE) != null) payload.addProperty(ParamKey.VALUE, args.getBooleanArg(ParamKey.VALUE));
                    break;
                case ParamKey.VALUE_X:
                    if(args.getArg(ParamKey.VALUE_X) != null ) payload.addProperty(ParamKey.VALUE_X, args.getDoubleArg(ParamKey.VALUE_X));
                    break;
                case ParamKey.VALUE_Y:
                    if(args.getArg(ParamKey.VALUE_Y) != null) payload.addProperty(ParamKey.VALUE_Y, args.getDoubleArg(ParamKey.VALUE_Y));
                    break;
                case ParamKey.ZOOM:
                    if(args.getArg(ParamKey.ZOOM) != null) payload.addProperty(ParamKey.ZOOM, args.getDoubleArg(ParamKey.ZOOM));
                    break;
            }
        });
        return payload;
    }

    private static class ParamKey {
        static final String HEADING = "heading";
        static final String LATLNG = "latLng";
        static final String LATLNG_BOUNDS = "latLngBounds";
        static final String MAP_TYPE_ID = "mapTypeId";
        static final String OPTIONS = "options";
        static final String TILT = "tilt";
        static final String VALUE = "value";
        static final String VALUE_X = "valueX";
        static final String VALUE_Y = "valueY";
        static final String ZOOM = "zoom";
    }

    /**
     * These are the same strings as the literals passed to fireEvent above.
     */
    private static class MapStateModifyingEvents {
        static final String FIT_BOUNDS = "fit-bounds";
        static final String PAN_BY = "pan-by";
        static final String PAN_TO = "pan-to";
        static final String PAN_TO_BOUNDS = "pan-to-bounds";
        static final String SET_CENTER = "set-center";
        static final String SET_CLICKABLE_ICONS = "set-clickable-icons";
        static final String SET_HEADING = "set-heading";
        static final String SET_MAP_TYPE_ID = "set-map-type-id";
        static final String SET_TILT = "set-tilt";
        static final String SET_ZOOM = "set-zoom";
    }
}
