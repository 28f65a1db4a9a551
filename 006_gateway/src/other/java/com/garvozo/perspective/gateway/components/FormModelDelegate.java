/*
 * Lets scripts drive a form component by turning three script-callable methods into client events.
 * Each method parses its Python positional and keyword arguments against the names and types
 * declared in its KeywordArgs annotation. It then builds a JSON payload holding only the arguments
 * that are present and fires a set-custom-validity, reset or submit event. The delegate has no
 * subscriptions, so startup and shutdown do nothing.
 */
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

public class FormModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.input.form";

    private final Gson gson = new Gson();

    public FormModelDelegate(Component component) {
        super(component);
    }

    private static class FormStateModifyingEvents {
        static final String SET_CUSTOM_VALIDITY = "set-custom-validity";
        static final String RESET = "reset";
        static final String SUBMIT = "submit";
    }

    /**
     * These names serve both as the KeywordArgs argument names and as the JSON property names of
     * the payload, so renaming a constant changes both at once.
     */
    private static class ParamKey {
        static final String DESCRIPTION = "description";
        static final String INDEX = "index";
        static final String KEY = "key";
        static final String OPTIONS = "options";
    }

    @ScriptCallable
    @KeywordArgs(names = {ParamKey.DESCRIPTION, ParamKey.KEY, ParamKey.INDEX}, types = {String.class, String.class, Double.class})
    public void setCustomValidity(PyObject[] pyArgs, String[] keywords) {

        // Maps positional and keyword arguments onto the declared names; index is declared as
        // Double, so a numeric index is read as a double.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "setCustomValidity");

        // For example setCustomValidity(description="Required", index=2) yields a payload with
        // only description and index, the index written as the number 2.0 and no key property.
        fireEvent(FormStateModifyingEvents.SET_CUSTOM_VALIDITY,
                buildPayloadWithParams(args, ParamKey.DESCRIPTION, ParamKey.KEY, ParamKey.INDEX));
    }

    @ScriptCallable
    @KeywordArgs(names = {ParamKey.OPTIONS}, types = {PyDictionary.class})
    public void reset(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "reset");

        // reset and submit differ only in the event name; both forward an optional options
        // dictionary.
        fireEvent(FormStateModifyingEvents.RESET, buildPayloadWithParams(args, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(names = {ParamKey.OPTIONS}, types = {PyDictionary.class})
    public void submit(PyObject[] pyArgs, String[] keywords) {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "submit");

        fireEvent(FormStateModifyingEvents.SUBMIT, buildPayloadWithParams(args, ParamKey.OPTIONS));
    }

    /**
     * Nothing to set up or tear down, since this delegate holds no subscriptions.
     */
    @Override
    protected void onStartup() {

    }

    @Override
    protected void onShutdown() {

    }

    private JsonObject buildPayloadWithParams(PyArgumentMap args, String... paramKeys) {
        JsonObject payload = new JsonObject();

       // Only the keys passed in are examined, in the order given, and a key whose argument is
       // null is left out of the payload rather than written as JSON null.
       Arrays.asList(paramKeys).forEach(key -> {
               switch(key) {
                   case ParamKey.DESCRIPTION:
                       if(args.getArg(ParamKey.DESCRIPTION) != null){
                           payload.add(ParamKey.DESCRIPTION, gson.toJsonTree(args.getArg(ParamKey.DESCRIPTION)));
                       }
                       break;
                   case ParamKey.INDEX:
                       if(args.getArg(ParamKey.INDEX) != null){
                           // index is read through getDoubleArg and added as a JSON number; the
                           // other keys go through Gson's toJsonTree on the raw argument object.
                           payload.addProperty(ParamKey.INDEX, args.getDoubleArg(ParamKey.INDEX));
                       }
                       break;
                   case ParamKey.KEY:
                       if(args.getArg(ParamKey.KEY) != null){
                           payload.add(ParamKey.KEY, gson.toJsonTree(args.getArg(ParamKey.KEY)));
                       }
                       break;
                   case ParamKey.OPTIONS:
                       if(args.getArg(ParamKey.OPTIONS) != null){
                           payload.add(ParamKey.OPTIONS, gson.toJsonTree(args.getArg(ParamKey.OPTIONS)));
                       }
                       break;
                   // A key with no case here is skipped without error.
                   default:
                       break;
               }
       });

       return payload;
    }
}
