/*
 * Identifies one mounted instance of a view by joining its resource path and mount path as
 * "resource@mount". Equality and hashing use only that joined id, and fromString parses the same
 * form back into its two parts.
 */
package com.garvozo.perspective.gateway.api;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A unique identifier for a given view instance.
 */
public class ViewInstanceId {
    public final String id;

    public final String resourcePath;
    public final String mountPath;

    public ViewInstanceId(String resourcePath, String mountPath) {
        Objects.requireNonNull(resourcePath, "Resource path cannot be null");
        Objects.requireNonNull(mountPath, "Mount path cannot be null");
        this.resourcePath = resourcePath;
        this.mountPath = mountPath;
        // For example, resource "Main/Home" mounted at "root" gives the id "Main/Home@root".
        this.id = String.format("%s@%s", resourcePath, mountPath);
    }

    public static ViewInstanceId fromString(String id) {
        // StringUtils.split drops empty tokens, so "a@@b" yields two parts and is accepted, while
        // "a@b@c" yields three and "@b" yields one, and both are rejected.
        String[] parts = StringUtils.split(id, '@');
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                String.format("The string \"%s\" does not appear to be a view instance id.", id)
            );
        }

        return new ViewInstanceId(parts[0], parts[1]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewInstanceId that = (ViewInstanceId) o;
        // Only the joined string is compared, so resource "a@b" at mount "c" equals resource "a"
        // at mount "b@c", since both give "a@b@c".
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
