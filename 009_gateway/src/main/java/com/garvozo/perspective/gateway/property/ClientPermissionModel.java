package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Permission model for clients: every property in the given scope whose configured access is not
 * {@link PropertyAccess#PUBLIC} is treated as a restriction.
 */
public class ClientPermissionModel extends PropertyTreePermissionModel {

    /**
     * Pairs of parsed property path and its configured access, built once in the constructor and
     * never changed afterwards.
     */
    private final List<Pair<JsonPath, PropertyAccess>> restrictions;

    public ClientPermissionModel(@Nonnull PropertyType scope,
                                 @Nullable PropertyConfigCollection propertyConfigs) {
        // A null config collection means no restrictions at all, so every property in the scope is
        // treated as unrestricted.
        if (propertyConfigs == null) {
            restrictions = Collections.emptyList();
        } else {
            // PUBLIC properties are not restricted for clients, so no restrictions are generated for them.

            restrictions = propertyConfigs
                .filterByKey(key -> key.scope == scope)
                .filter(entry -> entry.getValue().getAccess() != PropertyAccess.PUBLIC)
                .map(entry -> Pair.of(JsonPath.parse(entry.getKey().path), entry.getValue().getAccess()))
                .collect(Collectors.toList());
        }
    }

    /**
     * Streams a fresh view of the fixed list on each call, so callers may consume it any number of
     * times.
     */
    @Override
    protected Stream<Pair<JsonPath, PropertyAccess>> getRestrictions() {
        return restrictions.stream();
    }
}
