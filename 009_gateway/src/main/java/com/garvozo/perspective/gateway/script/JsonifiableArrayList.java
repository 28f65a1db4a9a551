/*
 * An ArrayList whose string form is its deep JSON conversion, not the default list rendering.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.perspective.gateway.binding.BindingUtils;

import java.util.ArrayList;

public class JsonifiableArrayList<T> extends ArrayList<T> {

    @Override
    public String toString() {
        return BindingUtils.toJsonDeep(this).toString();
    }
}
