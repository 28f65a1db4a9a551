package com.garvozo.perspective.common.config.constants;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.binding.TagPathMode;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared by the designer and the gateway implementation of the tag binding ("tag").
 */
public interface TagBindingConstants {

    /**
     * A direct tag binding to one property of a tag. The "value" property is the tag path itself;
     * any other property is appended to the path, e.g. "[default]Motor/Speed.quality".
     */
    static BindingConfig makeTagBinding(TagPath tagPath, String tagProperty, boolean bidirectional) {
        String path = tagPath.toStringFull();
        // A blank property or "value" in any case gives the bare path. "Quality" gives
        // "[default]Motor/Speed.Quality", keeping the case it was given.
        if (StringUtils.isNotBlank(tagProperty) && !"value".equalsIgnoreCase(tagProperty)) {
            path = path + "." + tagProperty;
        }

        JsonObject config = new JsonObject();
        // Written in lower case, "direct".
        config.addProperty("mode", TagPathMode.DIRECT.name().toLowerCase());
        config.addProperty("tagPath", path);
        config.addProperty("bidirectional", bidirectional);

        BindingConfig binding = new BindingConfig();
        binding.type = "tag";
        binding.config = config;
        return binding;
    }
}
