// Stand-in for the host platform's com.garvozo.ignition.common.tags.paths.parser.TagPathParser (not in the repository).
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.IOException;

/** Parses "[provider]folder/tag[.property]"; the provider part is optional. */
public class TagPathParser {

    public static TagPath parse(String source) throws IOException {
        if (source == null) {
            throw new IOException("Tag path may not be null");
        }
        String s = source.trim();
        String provider = "";
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) {
                throw new IOException("Unclosed provider in tag path: " + source);
            }
            provider = s.substring(1, end).trim();
            s = s.substring(end + 1);
        }
        if (s.contains("[") || s.contains("]")) {
            throw new IOException("Illegal character in tag path: " + source);
        }
        return new TagPath(provider, s.trim());
    }

    /** Like parse, but null for a path that does not parse. */
    public static TagPath parseSafe(String source) {
        try {
            return parse(source);
        } catch (IOException e) {
            return null;
        }
    }
}
