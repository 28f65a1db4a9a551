/*
 * Builds format transforms from JSON through the factory, starts each one and applies it once to
 * an Uncertain-quality input. The tests cover numeric patterns and named modes across locales,
 * date patterns and styles in a configured zone, and the error qualities and configuration
 * exceptions for bad input.
 */
package com.garvozo.perspective.gateway.binding.transforms.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ConfigurationException;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Format transforms with a configured locale (and time zone), which never read the session, so no binding context
 * is given.
 */
class FormatTransformTest {

    /**
     * The factory gets a null binding context, so the configs here carry their own locale. startup
     * runs before transform, and the returned future is awaited for the result.
     */
    private static QualifiedValue format(String config, Object value) throws Throwable {
        AbstractFormatTransform transform = new FormatTransformFactory()
            .create(null, (JsonObject) JsonParser.parseString(config));
        transform.startup();
        return transform.transform(new BasicQualifiedValue(value, QualityCode.Uncertain)).get();
    }

    @Test
    void numbersFormatByPatternOrModeAndKeepTheInputQuality() throws Throwable {
        // The number arrives as a string and is still parsed and formatted. en-US groups with a
        // comma and uses a point for decimals, and the input's Uncertain quality carries through.
        QualifiedValue pattern = format("{\"formatType\":\"numeric\",\"formatValue\":\"#,##0.00\",\"locale\":\"en-US\"}", "1234.5");
        assertEquals("1,234.50", pattern.getValue());
        assertEquals(QualityCode.Uncertain, pattern.getQuality());
        // de-DE swaps both separators for the same pattern.
        assertEquals("1.234,50", format("{\"formatType\":\"numeric\",\"formatValue\":\"#,##0.00\",\"locale\":\"de-DE\"}", 1234.5).getValue());
        // quoted literal text keeps its case
        assertEquals("1,234.5 rpm", format("{\"formatType\":\"numeric\",\"formatValue\":\"#,##0.0 'rpm'\",\"locale\":\"en-US\"}", 1234.5).getValue());
        // The type name matches regardless of case, and percent is a named mode rather than a
        // pattern, so 0.25 becomes 25%.
        assertEquals("25%", format("{\"formatType\":\"NUMERIC\",\"formatValue\":\"percent\",\"locale\":\"en-US\"}", 0.25).getValue());
    }

    @Test
    void datesFormatInTheConfiguredZoneByPatternOrStyle() throws Throwable {
        Date instant = new Date(1_700_000_000_000L); // 2023-11-14T22:13:20Z
        // Asia/Tokyo is nine hours ahead of UTC, so 22:13 UTC shows as 07:13 on the following day.
        assertEquals("2023-11-15 07:13",
            format("{\"formatType\":\"datetime\",\"formatValue\":\"yyyy-MM-dd HH:mm\",\"timezone\":\"Asia/Tokyo\",\"locale\":\"en-US\"}", instant).getValue());
        // an epoch number is a date too; "short" is DateFormat.SHORT
        assertEquals("11/14/23",
            format("{\"formatType\":\"datetime\",\"formatValue\":{\"date\":\"short\"},\"timezone\":\"UTC\",\"locale\":\"en-US\"}", instant.getTime()).getValue());
    }

    @Test
    void badValuesAndBadPatternsGiveErrorQualitiesAndBadTypesThrow() throws Throwable {
        // Text that is not a number gives a null value with Error_TypeConversion quality instead
        // of an exception; only the quality codes are compared.
        QualifiedValue notNumber = format("{\"formatType\":\"numeric\",\"formatValue\":\"0.0\",\"locale\":\"en-US\"}", "abc");
        assertNull(notNumber.getValue());
        assertEquals(QualityCode.Error_TypeConversion.getCode(), notNumber.getQuality().getCode());

        // day is not a style key the transform takes, so formatting fails into a null value with
        // Error_Formatting quality.
        QualifiedValue noStyle = format("{\"formatType\":\"datetime\",\"formatValue\":{\"day\":\"short\"},\"locale\":\"en-US\",\"timezone\":\"UTC\"}", new Date());
        assertNull(noStyle.getValue());
        assertEquals(QualityCode.Error_Formatting.getCode(), noStyle.getQuality().getCode());

        // An unknown format type fails at creation, not per value.
        assertThrows(ConfigurationException.class, () -> format("{\"formatType\":\"currency\",\"formatValue\":\"0\"}", 1));
    }
}
