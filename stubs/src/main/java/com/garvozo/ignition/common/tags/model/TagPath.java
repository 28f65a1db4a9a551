// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.TagPath (not in the repository).
package com.garvozo.ignition.common.tags.model;

import java.util.Objects;

/** A tag path such as "[provider]folder/tag" or "[provider]folder/tag.property". */
public class TagPath {

    private final String source;
    private final String provider;
    private final String path;

    public TagPath(String provider, String path) {
        this.provider = provider == null ? "" : provider;
        this.path = path == null ? "" : path;
        this.source = (this.provider.isEmpty() ? "" : "[" + this.provider + "]") + this.path;
    }

    public String getSource() {
        return provider;
    }

    public String toStringFull() {
        return source;
    }

    /** The path without its provider, e.g. "folder/tag". */
    public String toStringPartial() {
        return path;
    }

    /** The last path element, without any property suffix. */
    public String getItemName() {
        String item = path.substring(path.lastIndexOf('/') + 1);
        int dot = item.indexOf('.');
        return dot < 0 ? item : item.substring(0, dot);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TagPath)) {
            return false;
        }
        return source.equalsIgnoreCase(((TagPath) o).source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source.toLowerCase());
    }

    @Override
    public String toString() {
        return source;
    }
}
