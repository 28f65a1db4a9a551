/*
 * Lets a holder hand out its property tree for a property type; the argument and the result may
 * both be null.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.property.PropertyTree;

import javax.annotation.Nullable;

public interface PropertyTreeOwner {
    @Nullable
    PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType);
}
