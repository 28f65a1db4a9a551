/*
 * Message that carries a preview of a binding's value, or of one transform step's output, during
 * binding editing. fromQualifiedValue renders the raw value into a short, locale-aware string, and
 * only that string and the quality are stored. Nested maps, lists and arrays are rendered
 * recursively, with each level cut to three items, so even a huge value gives a short preview.
 * toJson and fromJson round-trip the four fields through a plain Gson instance with no custom
 * adapters.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class BindingEditValueUpdate implements Serializable {

    public static final String PROTOCOL = "binding-edit-value-update";

    /**
     * Default Gson settings, so all four public fields are written and read by reflection.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public final UUID id;
    public final int transformIndex;
    /**
     * Already rendered for display, not the original value.
     */
    public final String value;
    public final QualityCode quality;

    public BindingEditValueUpdate(UUID id,
                                  int transformIndex,
                                  String value,
                                  QualityCode quality) {
        this.id = id;
        this.transformIndex = transformIndex;
        this.value = value;
        this.quality = quality;
    }

    /**
     * The result wraps the preview string, so its value is always a String or null, never the
     * original object.
     */
    public QualifiedValue getQualifiedValue() {
        return new BasicQualifiedValue(value, quality);
    }

    public JsonElement toJson() {
        return GSON.toJsonTree(this);
    }

    public static BindingEditValueUpdate fromJson(String json) {
        return GSON.fromJson(json, BindingEditValueUpdate.class);
    }

    /**
     * The locale and time zone are used only for formatting, and only dates are affected by them.
     */
    public static BindingEditValueUpdate fromQualifiedValue(UUID id,
                                                            Locale locale,
                                                            TimeZone tz,
                                                            int transformIndex,
                                                            QualifiedValue value) {
        return new BindingEditValueUpdate(
            id,
            transformIndex,
            renderPreviewValue(value.getValue(), locale, tz),
            value.getQuality()
        );
    }

    /**
     * The order of checks decides how a value is rendered. A QualifiedValue is unwrapped before
     * anything else is tried. An array of QualifiedValue is treated as a list. Anything not
     * matched falls through to TypeUtilities.toString.
     */
    private static String renderPreviewValue(Object value, Locale locale, TimeZone tz) {
        // this would mean a nested QualifiedValue; unlikely, but prepare for it.
        if (value instanceof QualifiedValue) {
            return renderPreviewValue(((QualifiedValue) value).getValue(), locale, tz);
        } else if (value instanceof Dataset) {
            return renderDataset((Dataset) value);
        } else if (value instanceof QualifiedValue[]) {
            return renderList(Arrays.asList((QualifiedValue[]) value), locale, tz);
        } else if (value instanceof Map) {
            return renderMap((Map) value, locale, tz);
        } else if (value instanceof List) {
            return renderList((List) value, locale, tz);
        } else if (value instanceof JsonElement) {
            return value.toString();
        } else if (value instanceof Date) {
            // Builds a new DateFormat on each call because DateFormat objects hold state and are
            // not thread-safe. Short date, medium time, e.g. a US locale gives something like
            // "3/4/21, 2:05:09 PM".
            DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM,
                locale
            );
            df.setTimeZone(tz);
            return df.format((Date) value);
        } else {
            return TypeUtilities.toString(value);
        }
    }

    /**
     * Shows only the size; for example, a 12×3 dataset becomes "Dataset[12 rows, 3 cols]".
     */
    private static String renderDataset(Dataset dataset) {
        return String.format(
            "Dataset[%d rows, %d cols]",
            dataset.getRowCount(),
            dataset.getColumnCount()
        );
    }


    /**
     * Each entry becomes "key: value". The key is plain text and the value is rendered
     * recursively. Entry order follows the map's own iteration order.
     */
    private static String renderMap(Map map, Locale locale, TimeZone tz) {
        @SuppressWarnings("unchecked")
        Function<Map.Entry, String> renderFn = e -> (
            String.format(
                "%s: %s",
                TypeUtilities.toString(e.getKey()),
                renderPreviewValue(e.getValue(), locale, tz)
            )
        );

        return renderCollection(
            (Collection<Map.Entry>) map.entrySet(),
            renderFn,
            "{%s}");
    }

    private static String renderList(List list, Locale locale, TimeZone tz) {
        return renderCollection(list, o -> {
            return renderPreviewValue(o, locale, tz);
        }, "[%s]");
    }

    private static <T> String renderCollection(
        Collection<T> collection,
        Function<T, String> render,
        String container) {
        // Only the first three elements are rendered. With five elements the result reads "[a, b,
        // c, ... (2 more)]". An empty collection gives "[]" or "{}".
        String rendered = collection.stream().limit(3)
            .map(render)
            .collect(Collectors.joining(", "));

        // size() is read again here, so a collection that changes during rendering may report a
        // count that does not match.
        if (collection.size() > 3) {
            rendered += String.format(", ... (%d more)", collection.size() - 3);
        }

        return String.format(container, rendered);
    }

    /**
     * A negative transformIndex means the value is the binding's own output rather than a
     * transform step's.
     */
    public boolean isTransformValue() {
        return transformIndex >= 0;
    }
}
