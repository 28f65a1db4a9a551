/*
 * Parses a property key string into a scope and a normalised path, and prints it back. fromString
 * takes the scope from a leading PropertyType name, then rebuilds the rest piece by piece, joining
 * plain names with dots and bracket-quoting names that hold special characters; equality and
 * hashing use both scope and path.
 */
package com.garvozo.perspective.common.api;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PropertyKey {

    /**
     * Group 1 is a quoted dict key, group 2 a word after a dot or closing bracket, and group 3 a
     * numeric index; the leading scope word has nothing before it, so it never matches.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("(?:\\['(.+?)']|(?:\\.|(?<=]))([^.\\[\\n]+)|\\[(\\d+)])");
    private static final Pattern CONTAINS_ILLEGAL_CHARACTERS = Pattern.compile("[.\\[\\]'\\s]");
    // matches a leading scope name, like "^(props|position|...)"
    private static final Pattern SCOPE_TYPES = Pattern.compile(
        Arrays.stream(PropertyType.values())
            .map(PropertyType::toString)
            .collect(Collectors.joining("|", "^(", ")"))
    );

    public final PropertyType scope;
    public final String path;

    public PropertyKey(PropertyType scope, String path) {
        this.scope = scope;
        this.path = path;
    }

    public static PropertyKey fromString(String s) {

        final Matcher scopeMatch = SCOPE_TYPES.matcher(s);
        if (!scopeMatch.find()) {
            throw new IllegalArgumentException("Invalid property key - no scope defined: " + s);
        } else {
            String scope = scopeMatch.group(1);

            Matcher matcher = KEY_PATTERN.matcher(s);
            boolean useDelimiter = false;
            StringBuilder pathBuilder = new StringBuilder();
            while (matcher.find()) {
                // For props.style['font size'][2], style is appended bare, font size holds a space
                // so it becomes ['font size'], and 2 becomes [2], giving style['font size'][2].
                if (StringUtils.isNotEmpty(matcher.group(3))) {
                    // array index
                    pathBuilder.append("[").append(matcher.group(3)).append("]");
                } else {
                    // there are two capture groups here, one for words and one for dict index
                    String piece;
                    if (StringUtils.isNotEmpty(matcher.group(1)))
                        piece = matcher.group(1);
                    else
                        piece = matcher.group(2);

                    // wrap in brackets if the piece contains characters that can't appear in a dotted path
                    if (CONTAINS_ILLEGAL_CHARACTERS.matcher(piece).find()) {
                        pathBuilder.append("['").append(piece).append("']");
                        useDelimiter = false;
                    } else {
                        // Index pieces leave useDelimiter unchanged, so props.a[0].b yields
                        // a[0].b.
                        if (useDelimiter)
                            pathBuilder.append('.');

                        pathBuilder.append(piece);
                        useDelimiter = true;
                    }
                }
            }

            final String path = pathBuilder.toString();
            // A bare scope such as props matches no pieces and is rejected here.
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Invalid property key - malformed path: " + s);
            } else {
                // valueOf cannot fail because scope was matched from the enum's own names.
                return new PropertyKey(PropertyType.valueOf(scope), path);
            }

        }
    }

    /**
     * Both scope and path must be non-null, since equals and hashCode dereference them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PropertyKey that = (PropertyKey) o;

        if (scope != that.scope) return false;
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = scope.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Leaving out the dot before a leading bracket prints scope props with path [0] as
        // props[0], and path style as props.style.
        final String separator = path.startsWith("[") ? "" : ".";
        return scope + separator + path;
    }
}
