package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Defines a display name to be given to a ResourceType of value. Used to also locate some resource relative to a
 * given module. Mounted endpoints should align with paths provided here. Paths should be constructed to allow for
 * versioning.
 *
 * <p><strong>Example usage:</strong></p>
 *
 * <code>
 * gw.homeLocation=/res/ic
 * contextPath=/sample-module
 * moduleName=sample-module
 * moduleVersion=1.0.0-SNAPSHOT
 * resourcePath=com/mycompany/sample/component/components/sampleComponent.js
 * endpoint=http://${gw.homeLocation}${module.getImportPath()}/${resourcePath}
 * </code>
 */
public class BrowserResource {

    public String name;

    /**
     * A path meant to be appended to a context path for a gateway module. Paths should not
     * begin with a slash. A version hash may be expected to be inserted to allow for
     * versioning of static resources. This value should be constructed as {@code <module import path>/<resource path>}.
     *
     * See {@link com.garvozo.ignition.common.modules.Module#getImportPath()}.
     */
    public String path;

    public ResourceType type;

    /**
     * Hash inserted into the file name of the resource, before its extension.
     */
    public String versionHash = "";

    /**
     * Names of the resources this resource depends on, if any.
     */
    public List<String> dependencies;

    /**
     * Leaves dependencies null and versionHash empty.
     */
    public BrowserResource(String name, String path, ResourceType type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public BrowserResource(String name, String path, ResourceType type, String versionHash) {
        this(name, path, type);
        this.versionHash = versionHash;
    }

    /**
     * All five public fields take part, and hashCode uses the same ones. Changing any field while
     * the object sits in a hash set leaves it under a stale hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BrowserResource that = (BrowserResource) o;
        return new EqualsBuilder()
            .append(name, that.name)
            .append(path, that.path)
            .append(type, that.type)
            .append(versionHash, that.versionHash)
            .append(dependencies, that.dependencies)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(name)
            .append(path)
            .append(type)
            .append(versionHash)
            .append(dependencies)
            .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("name", name)
            .append("path", path)
            .append("type", type)
            .append("versionHash", versionHash)
            .append("dependencies", dependencies)
            .toString();
    }

    /**
     * Splices the hash between base name and extension. For example, path "mod/js/comp.js" with
     * hash "a1" gives "mod/js/comp.a1.js". The folder from getFullPath keeps its trailing slash,
     * so it is joined directly. Without a hash the path comes back as is.
     */
    public static String buildResourceUri(BrowserResource resource) {
        String path = resource.path;
        if (StringUtils.isNotEmpty(resource.versionHash)) {
            String hash = resource.versionHash;
            String folder = FilenameUtils.getFullPath(path);
            String baseName = FilenameUtils.getBaseName(path);
            String extension = FilenameUtils.getExtension(path);

            path = String.format("%s%s.%s.%s", folder, baseName, hash, extension);
        }
        return path;
    }

    /**
     * SerializedName gives the lowercase JSON names. UNKNOWN has none, so Gson reads and writes it
     * by its constant name.
     */
    public enum ResourceType {
        @SerializedName("js") JS,
        @SerializedName("css") CSS,
        @SerializedName("font") FONT,
        UNKNOWN;

        /**
         * Matching ignores case, and only "js" and "css" are recognized. Every other string yields
         * UNKNOWN. A null argument throws NullPointerException.
         */
        public static ResourceType fromString(String string) {
            switch (string.toLowerCase()) {
                case "js":
                    return JS;
                case "css":
                    return CSS;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * A null type throws NullPointerException from the switch. Every constant that is not
         * listed maps to "unknown".
         */
        public static String toString(ResourceType type) {
            switch (type) {
                case JS:
                    return "js";
                case CSS:
                    return "css";
                case FONT:
                    return "font";
                default:
                    return "unknown";
            }
        }
    }
}
