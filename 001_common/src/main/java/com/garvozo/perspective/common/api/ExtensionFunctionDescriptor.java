package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scripting function that a component type declares (the "extensionFunctions" of a component
 * descriptor). The component calls it with itself as the first argument; the user configures its
 * body and whether it is enabled. Read from the descriptor JSON by Gson, so the field names are
 * the JSON member names.
 */
public class ExtensionFunctionDescriptor {

    private String name;
    private String description;
    private List<Argument> arguments;
    private String defaultImplementation;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Argument> getArguments() {
        // Gson leaves this null when the JSON has no "arguments" member, so callers get an empty
        // list instead of null.
        return arguments == null ? Collections.emptyList() : arguments;
    }

    public String getDefaultImplementation() {
        return defaultImplementation;
    }

    /**
     * The function's Python signature, with "self" (the component) before the declared arguments,
     * e.g. "filterRows(self, rows, value)".
     */
    public String getSignature() {
        // "self" always comes first, so a function with no declared arguments still reads
        // "name(self)".
        List<String> params = new ArrayList<>();
        params.add("self");
        for (Argument argument : getArguments()) {
            params.add(argument.getName());
        }
        return String.format("%s(%s)", name, String.join(", ", params));
    }

    /**
     * One declared argument: its name, documentation and type for script hints. The type is given
     * in the JSON by the name of a registered script type; other or missing types count as Any.
     */
    public static class Argument {
        private String name;
        private String description;
        private JsonElement type;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public TypeDescriptor getType() {
            // Only a JSON primitive is looked up, by its string form; objects, arrays, JSON null
            // and unregistered names all fall through to Any.
            if (type != null && type.isJsonPrimitive()) {
                TypeDescriptor registered = TypeDescriptor.lookup(type.getAsString());
                if (registered != null) {
                    return registered;
                }
            }
            return TypeDescriptor.Any;
        }
    }
}
