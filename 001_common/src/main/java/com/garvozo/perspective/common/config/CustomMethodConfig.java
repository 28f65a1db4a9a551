package com.garvozo.perspective.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public class CustomMethodConfig {
    public String name; // name of method (ex. "customMethod" or "myCustomMethod" or "onCustomMethod")
    public List<String> params; // parameter names (ex. "myParam")

    public String script; // body of the method

    /**
     * name of method + param list, with "self" as the first parameter.
     * ex: for CustomMethodConfig with name "customFunc" and params "a","b": customFunc(self,a,b)
     */
    public String getSignature() {
        // An empty params list yields "customFunc(self,)" with a trailing comma; a null list also
        // joins to an empty string here.
        return String.format("%s(self,%s)", this.name, StringUtils.join(this.params, ","));
    }

    public CustomMethodConfig() {
    }

    public CustomMethodConfig(String name, List<String> params, String script) {
        this.name = name;
        this.params = params;
        this.script = script;
    }

    /**
     * Shallow for the strings, which are immutable, so only params needs a new container.
     */
    public CustomMethodConfig(CustomMethodConfig copy) {
        this.name = copy.name;
        // Copies the list so edits to the copy's params do not reach the source; throws if
        // copy.params is null.
        this.params = new ArrayList<>(copy.params);
        this.script = copy.script;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CustomMethodConfig) {
            CustomMethodConfig that = (CustomMethodConfig) obj;
            return new EqualsBuilder()
                .append(this.name, that.name)
                .append(this.params, that.params)
                .append(this.script, that.script)
                .build();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.params, this.script);
    }
}
