/*
 * Describes a font file as a name, style and format, parsed from file names of the form
 * Name-Style.ext. It extends Commons Lang Triple and overrides the three getters to return its
 * public fields, so Triple's equals, hashCode, compareTo and toString all work on name, style and
 * type. parse returns an empty Optional for names that do not fit the pattern.
 */
package com.garvozo.perspective.common.fonts;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;

public class PerspectiveFont extends Triple<String, String, PerspectiveFontType> {
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "FontParser");

    /**
     * The name is everything before the first hyphen. The style runs up to the first dot and may
     * hold more hyphens. For example, "Roboto-Bold-Italic.woff2" gives Roboto, Bold-Italic and
     * woff2.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^([^-]+)-([^.]+)\\.(eot|svg|ttf|woff|woff2)$");

    public final String name;
    public final String style;
    public final PerspectiveFontType type;

    public PerspectiveFont(String name, String style, PerspectiveFontType type) {
        this.name = name;
        this.style = style;
        this.type = type;
    }

    @Override
    public String getLeft() {
        return name;
    }

    @Override
    public String getMiddle() {
        return style;
    }

    @Override
    public PerspectiveFontType getRight() {
        return type;
    }

    /**
     * A name with no hyphen, an extra dot, or an extension outside the five listed returns empty
     * without logging. A null file name throws inside matcher, is caught and logged, and also
     * yields empty.
     */
    public static Optional<PerspectiveFont> parse(String fileName) {
        try {
            Matcher m = FILE_NAME_PATTERN.matcher(fileName);
            if (m.matches()) {
                String fontName = m.group(1);
                String fontStyle = m.group(2);
                PerspectiveFontType fontType = PerspectiveFontType.valueOf(m.group(3));

                return Optional.of(new PerspectiveFont(fontName, fontStyle, fontType));
            }
        } catch (Exception e) {
            log.errorf("Unable to parse file name '%s'", fileName, e);
        }

        return Optional.empty();
    }
}
