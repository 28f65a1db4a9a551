// Stand-in for a JavaScript object on the embedded browser's stand-in page (the module's browser client is not rebuilt).
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * A page object: named properties, some of which are functions that {@link #call} runs.
 */
public final class PageObject implements JsObject {
    private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());

    public PageObject function(String name, Function<Object[], Object> body) {
        properties.put(name, new PageFunction(body));
        return this;
    }

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    @Override
    public boolean putProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }

    @Override
    public List<String> ownPropertyNames() {
        synchronized (properties) {
            return new ArrayList<>(properties.keySet());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T call(String methodName, Object... args) {
        if (!(properties.get(methodName) instanceof PageFunction function)) {
            throw new JsException(methodName + " is not a function");
        }
        return (T) function.body.apply(args == null ? new Object[0] : args);
    }

    private record PageFunction(Function<Object[], Object> body) {
    }
}
