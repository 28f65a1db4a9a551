package com.garvozo.perspective.common.api;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A container class for the regular expressions used for referencing properties of components.
 *
 * <p>The basic parts of an identifier are:
 * <ul>
 *     <li><b>path/to/component</b> — the component path. Segments cannot start with a number.</li>
 *     <li><b>.custom.foo</b> — the property type and name.</li>
 *     <li><b>[1]['abc']</b> — array and dictionary indices, entirely optional.</li>
 * </ul></p>
 *
 * <p>Components can be referenced with an absolute or relative path, or through one of the shortcut
 * keywords {@code view, parent, this, session, page}.</p>
 */
public class PropertyRef {

    /**
     * Common regex pattern for a name: a letter or underscore, followed by letters, digits,
     * underscores or hyphens.
     */
    public static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_\\-]*");

    /**
     * The base pattern for matching references to a specific property on a component.
     * The first matching group is the property scope.
     */
    public static final Pattern IDENTIFIER = Pattern.compile(
        String.format("%s\\.(%s)\\.?%s", NAME.pattern(), propertyTypeRegex(), propertyTail(""))
    );

    /**
     * The pattern for identifying an absolute link.
     */
    public static final Pattern ABSOLUTE = Pattern.compile(
        String.format("^(/%s(/%s)*/%s)|(/%s)$",
            NAME.pattern(), NAME.pattern(), IDENTIFIER.pattern(), IDENTIFIER.pattern())
    );

    /**
     * The pattern for identifying a relative link. The first matching group is the distance to walk in the tree.
     */
    public static final Pattern RELATIVE = Pattern.compile(
        String.format("^(((\\.\\./)(\\.\\./)*)|(\\.\\.*/))(%s/)*%s", NAME.pattern(), IDENTIFIER.pattern())
    );

    /**
     * The pattern for identifying a shortcut (view/parent/this/session/page) followed by a property path.
     */
    public static final Pattern SHORTCUT = propertyTail("^(view|parent|this|session|page)");

    private PropertyRef() {
    }

    // Patterns used to match the remainder of a reference, after a component has been selected.
    // e.g., .custom_ext.some_path[3][1].otherPath
    // The prefix pattern is used to complete the shortcut match
    private static Pattern propertyTail(String prefixPattern) {
        // The first segment takes at most one index. Later ".name" segments take any number. "[]"
        // is accepted because the digits are optional.
        return Pattern.compile(
            String.format(
                "(%s((\\[\\d*\\])|(\\[(?:\\\"|\\')%s(?:\\\"|\\')\\]))?)(\\.%s((\\[\\d*\\])|(\\[(?:\\\"|\\')%s(?:\\\"|\\')\\]))*)*",
                prefixPattern, NAME.pattern(), NAME.pattern(), NAME.pattern()
            )
        );
    }

    private static String propertyTypeRegex() {
        return Arrays.stream(PropertyType.values())
            .map(PropertyType::toString)
            .collect(Collectors.joining("|"));
    }

    /**
     * Check if this reference could possibly be an attempt at parseable property reference. If false, the string
     * can not be a property reference.
     *
     * @param propertyReference A string that may or may not be a property reference.
     * @return True if the string may maybe possibly conceivably be a property reference.
     */
    public static boolean isParseable(String propertyReference) {
        // Null and empty strings are rejected first. A match shows only that the string has a
        // reference shape, not that the reference resolves.
        return StringUtils.isNotEmpty(propertyReference) &&
            (ABSOLUTE.matcher(propertyReference).matches() ||
                RELATIVE.matcher(propertyReference).matches() ||
                SHORTCUT.matcher(propertyReference).matches());
    }

}
