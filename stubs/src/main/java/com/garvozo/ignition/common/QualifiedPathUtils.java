// Stand-in for the host platform's com.garvozo.ignition.common.QualifiedPathUtils (not in the repository).
package com.garvozo.ignition.common;

public class QualifiedPathUtils {

    /** The tag path named by the "prov" and "tag" parts of a qualified path. */
    public static com.garvozo.ignition.common.tags.model.TagPath toTagPathNew(QualifiedPath path) {
        String provider = null;
        String tag = "";
        for (java.util.Map.Entry<String, String> part : path.getParts()) {
            if ("prov".equals(part.getKey())) {
                provider = part.getValue();
            } else if ("tag".equals(part.getKey())) {
                tag = part.getValue();
            }
        }
        return new com.garvozo.ignition.common.tags.model.TagPath(provider, tag);
    }

    /** A history path from "[provider]path" or "[historyProvider/tagProvider]path", with no defaults. */
    public static QualifiedPath toPathFromHistoricalString(String tagPath) {
        return toPathFromHistoricalString(tagPath, null, null, null);
    }

    /**
     * A history path from "[provider]path", "[historyProvider/tagProvider]path" or a bare path;
     * missing parts come from the defaults.
     */
    public static QualifiedPath toPathFromHistoricalString(String tagPath, String defaultHistoricalProvider,
                                                           String defaultSystem, String defaultTagProvider) {
        String path = tagPath == null ? "" : tagPath.trim();
        String historyProvider = defaultHistoricalProvider;
        String tagProvider = defaultTagProvider;
        if (path.startsWith("[") && path.indexOf(']') > 0) {
            String source = path.substring(1, path.indexOf(']'));
            path = path.substring(path.indexOf(']') + 1);
            int slash = source.indexOf('/');
            if (slash >= 0) {
                historyProvider = source.substring(0, slash);
                tagProvider = source.substring(slash + 1);
            } else {
                tagProvider = source;
            }
        }
        QualifiedPath result = QualifiedPath.of();
        if (historyProvider != null) {
            result = result.extend("histprov", historyProvider);
        }
        if (defaultSystem != null) {
            result = result.extend("sys", defaultSystem);
        }
        if (tagProvider != null) {
            result = result.extend("prov", tagProvider);
        }
        return result.extend("tag", path);
    }
}
