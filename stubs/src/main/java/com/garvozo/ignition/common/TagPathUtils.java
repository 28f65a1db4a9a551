// Stand-in for the host platform's com.garvozo.ignition.common.TagPathUtils (not in the repository).
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.tags.model.TagPath;

public class TagPathUtils {

    /** The path of an element inside a document tag: "tag" and a.b[1] give "tag.a.b[1]". */
    public static TagPath getSubIndexPath(TagPath tagPath, DocumentIndex index) {
        String sub = index.toString();
        if (sub.isEmpty()) {
            return tagPath;
        }
        String full = tagPath.toStringFull();
        String provider = "";
        if (full.startsWith("[") && full.indexOf(']') > 0) {
            provider = full.substring(1, full.indexOf(']'));
            full = full.substring(full.indexOf(']') + 1);
        }
        return new TagPath(provider, sub.startsWith("[") ? full + sub : full + "." + sub);
    }
}
