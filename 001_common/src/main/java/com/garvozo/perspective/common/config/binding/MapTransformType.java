package com.garvozo.perspective.common.config.binding;

import com.garvozo.perspective.common.config.CamelCase;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The constant names are camelCase because get and getSerializedFormat convert between those names
 * and the dash-separated serialized form.
 */
public enum MapTransformType {
    scalar,
    color,
    inlineStyle,
    styleList,
    range,
    expression,
    document;

    /**
     * Range is valid only as an input and color, style and document types only as outputs; scalar
     * and expression work as both.
     */
    public static final EnumSet<MapTransformType> INPUT_TYPES = EnumSet.of(
        scalar,
        range,
        expression
    );

    public static final EnumSet<MapTransformType> OUTPUT_TYPES = EnumSet.of(
        scalar,
        color,
        inlineStyle,
        styleList,
        expression,
        document
    );
	
    /**
     * Resolve a <b>serialized format</b> MapTransformType (css-style, dash separated) into the actual MapTransformType
     * @param typeKey css-style dash separated representation of the type, matched case-insensitively
     */
    public static MapTransformType get(String typeKey)
    {
        // Unknown keys throw IllegalArgumentException from valueOf.
        return MapTransformType.valueOf(CamelCase.cssToCamelCase(StringUtils.lowerCase(typeKey)));
    }
    
    public String getSerializedFormat() {
       return CamelCase.camelCaseToCss(this.name());
    }
}
