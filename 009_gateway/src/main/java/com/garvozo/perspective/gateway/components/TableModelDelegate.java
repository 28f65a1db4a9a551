/*
 * Gives scripts expandSubviews and collapseSubviews on a table component. Each validates its
 * optional indices argument, builds a payload with buildPayloadWithParams, and passes it under a
 * TableStateModifyingEvents name to the inherited fireEvent. The delegate keeps no table state;
 * its only field is the Gson converter used to turn the indices list into JSON.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ScriptCallable;

import java.util.Arrays;

import org.python.core.PyList;
import org.python.core.PyObject;

public class TableModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.display.table";
    /**
     * Converts the indices argument into a JSON tree when building payloads.
     */
    private final Gson gson = new Gson();

    public TableModelDelegate(Component component) {
        super(component);
    }

    @ScriptCallable
    @KeywordArgs(
        names = "indices",
        types = PyList.class
    )
    public void expandSubviews(PyObject[] pyArgs, String[] keywords) {
        // Only the first element of pyArgs is checked, and only if one exists; a non-sequence such
        // as a plain integer is rejected before argument parsing starts.
        if (pyArgs.length > 0) {
            PyObject argType = pyArgs[0];
            if (!PyUtilities.isSequence(argType))
                throw new IllegalArgumentException(
                    "Argument for expandSubviews must be either a list or no argument at all"
                );
        }

        // With no indices supplied, the payload stays empty and expand-subviews is fired with {}.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, TableModelDelegate.class, "expandSubviews");
        // Passing indices [0, 2] produces a payload of {"indices": [0, 2]}, converted by
        // gson.toJsonTree.
        fireEvent(
            TableStateModifyingEvents.EXPAND_SUBVIEWS,
            buildPayloadWithParams(args, ParamKey.INDICES)
        );
    }

    @ScriptCallable
    @KeywordArgs(
        names = "indices",
        types = PyList.class
    )
    public void collapseSubviews(PyObject[] pyArgs, String[] keywords) {
        // Same first-argument sequence check as expandSubviews, with a message naming this method.
        if (pyArgs.length > 0) {
            PyObject argType = pyArgs[0];
            if (!PyUtilities.isSequence(argType))
                throw new IllegalArgumentException(
                    "Argument for collapseSubviews must be either a list or no argument at all"
                );
        }
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, TableModelDelegate.class, "collapseSubviews");
        fireEvent(
            TableStateModifyingEvents.COLLAPSE_SUBVIEWS,
            buildPayloadWithParams(args, ParamKey.INDICES)
        );
    }

    @Override
    protected void onStartup() {
        // no startup/shutdown necessary at this time
    }

    @Override
    protected void onShutdown() {
        // no startup/shutdown necessary at this time
    }

    private JsonObject buildPayloadWithParams(
        PyArgumentMap args,
        String... paramKeys
    ) {
        // Adds each requested key whose argument is non-null; indices is the only key handled, and
        // any other key is skipped.
        JsonObject payload = new JsonObject();
        Arrays.asList(paramKeys)
            .forEach(key ->
                 {
                    //noinspection SwitchStatementWithTooFewBranches
                    switch (key) {
                        case ParamKey.INDICES:
                            if (args.getArg(ParamKey.INDICES) != null) {
                                payload.add(
                                    ParamKey.INDICES,
                                    gson.toJsonTree(args.getArg(ParamKey.INDICES))
                                );
                            }
                            break;
                    }
                 }
            );

        return payload;
    }

    /**
     * A collection of all of the known parameter keys that will be serialized into JSON.
     */
    private static class ParamKey {

        /**
         * Used both as the script keyword name and as the JSON payload key.
         */
        static final String INDICES = "indices";
    }

    /**
     * A collection of all the table events that modify the state of the table.
     */
    private static class TableStateModifyingEvents {

        /**
         * Event names passed to fireEvent; each script method uses exactly one of them.
         */
        static final String COLLAPSE_SUBVIEWS = "collapse-subviews";
        static final String EXPAND_SUBVIEWS = "expand-subviews";
    }
}
