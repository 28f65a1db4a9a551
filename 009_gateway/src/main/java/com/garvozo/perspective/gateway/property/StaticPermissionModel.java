/*
 * Builds a permission model from fixed path lists. Each chained setter parses its strings with
 * JsonPath.parse and appends them, tagged with one access level, to an internal list. The base
 * class streams that list on each allowWrite and allowSync check. Entries are never removed, so
 * duplicates, or one path under several levels, all stay in effect.
 */
package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class StaticPermissionModel extends PropertyTreePermissionModel {

    private final List<Pair<JsonPath, PropertyAccess>> restrictions = new ArrayList<>();

    public StaticPermissionModel setPrivate(String... paths) {
        set(PropertyAccess.PRIVATE, paths);
        return this;
    }

    public StaticPermissionModel setProtected(String... paths) {
        set(PropertyAccess.PROTECTED, paths);
        return this;
    }

    public StaticPermissionModel setSystem(String... paths) {
        set(PropertyAccess.SYSTEM, paths);
        return this;
    }

    private void set(PropertyAccess access, String... paths) {
        Arrays.stream(paths)
            .map(JsonPath::parse)
            .forEach(path -> restrictions.add(Pair.of(path, access)));
    }

    @Override
    protected Stream<Pair<JsonPath, PropertyAccess>> getRestrictions() {
        return restrictions.stream();
    }
}
