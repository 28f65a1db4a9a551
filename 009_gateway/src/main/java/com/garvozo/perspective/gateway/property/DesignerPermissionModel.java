/*
 * Builds the designer's restriction list once, at construction, from the property configs of one
 * scope. Only entries whose access is SYSTEM are kept. Each kept entry is paired as (parsed JSON
 * path, access). PropertyTreePermissionModel reads these pairs through getRestrictions().
 */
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

public class DesignerPermissionModel extends PropertyTreePermissionModel {

    private final List<Pair<JsonPath, PropertyAccess>> restrictions;

    public DesignerPermissionModel(@Nonnull PropertyType scope,
                                   @Nullable PropertyConfigCollection propertyConfigs) {
        if (propertyConfigs == null) {
            // A null config collection gives an empty restriction list.
            restrictions = Collections.emptyList();
        } else {
            // Only SYSTEM properties are restricted for the designer, so no restrictions are generated for the others.

            restrictions = propertyConfigs
                .filterByKey(key -> key.scope == scope)
                .filter(entry -> entry.getValue().getAccess() == PropertyAccess.SYSTEM)
                .map(entry -> Pair.of(JsonPath.parse(entry.getKey().path), entry.getValue().getAccess()))
                .collect(Collectors.toList());
        }
    }

    /**
     * Each call streams the list built in the constructor, so config changes made after
     * construction are not reflected.
     */
    @Override
    protected Stream<Pair<JsonPath, PropertyAccess>> getRestrictions() {
        return restrictions.stream();
    }
}
