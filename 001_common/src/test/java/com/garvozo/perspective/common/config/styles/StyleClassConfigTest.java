/*
 * Checks how StyleClassConfig reads a style resource, turns it into CSS text and writes its JSON
 * back, and that it refuses empty or malformed data. The last test checks the CamelCase and
 * KeyStyle name conversions that the CSS output depends on. Every resource sits under
 * StyleClassConfig.ROOT_FOLDER with its JSON under DATA_KEY.
 */
package com.garvozo.perspective.common.config.styles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.CamelCase;
import org.junit.jupiter.api.Test;

class StyleClassConfigTest {
    /**
     * The base style includes a member that is not an attribute, "classes". The variants cover one
     * pseudo-class, one media query and one animation whose keyframes are listed with 100 before
     * 0.
     */
    private static final String STYLE_JSON = "{"
        + "\"base\":{\"style\":{\"backgroundColor\":\"#fff\",\"classes\":\"x\",\"fontSize\":12}},"
        + "\"variants\":["
        + "{\"style\":{\"color\":\"red\"},\"pseudo\":\"focusWithin\"},"
        + "{\"style\":{\"marginTop\":\"4px\"},\"media\":{\"feature\":\"minWidth\",\"value\":\"300px\"}},"
        + "{\"animation\":{\"duration\":\"2s\",\"direction\":\"alternateReverse\","
        + "\"keyframes\":{\"100\":{\"color\":\"blue\"},\"0\":{\"color\":\"red\"}}}}"
        + "]}";

    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    private static ProjectResource resource(String folderPath, String json) {
        ProjectResource.Builder builder = ProjectResource.newBuilder()
            .setResourcePath(StyleClassConfig.ROOT_FOLDER.getChild(folderPath));
        // A null json leaves the resource with no data, which fromProjectResource answers with
        // null.
        return (json == null ? builder : builder.putData(StyleClassConfig.DATA_KEY, json)).build();
    }

    @Test
    void styleResourceGivesTheStylesheetText() {
        ProjectResource resource = resource("buttons/primary", STYLE_JSON);
        StyleClassConfig style = StyleClassConfig.fromProjectResource(resource, gson);

        // For the folder "buttons/primary", the selector comes out as ".psc-buttons\/primary",
        // with the slash backslash-escaped.
        String css = style.toCss(StyleClassConfig.getEscapedName(resource));

        // Trace: backgroundColor becomes background-color, and the number 12 is written with no
        // unit. The extra member "classes" comes last, not in JSON order. "focusWithin" becomes
        // ":focus-within", and minWidth wraps the rule in "@media (min-width: 300px)". The
        // animation, third in the list, is named "...-anim3" and gets default delay, count, timing
        // and fill. Its keyframes are sorted 0% before 100%.
        assertEquals(".psc-buttons\\/primary { background-color: #fff; font-size: 12; classes: x; }\n"
            + ".psc-buttons\\/primary:focus-within { color: red; }\n"
            + "@media (min-width: 300px) { .psc-buttons\\/primary { margin-top: 4px; } }\n"
            + ".psc-buttons\\/primary { animation-name: psc-buttons\\/primary-anim3; animation-duration: 2s; "
            + "animation-delay: 0s; animation-iteration-count: 1; animation-timing-function: ease; "
            + "animation-direction: alternate-reverse; animation-fill-mode: none; }\n"
            + "@keyframes psc-buttons\\/primary-anim3 { 0% {color: red;} 100% {color: blue;} }\n", css);
    }

    @Test
    void styleJsonIsWrittenBackWithUnknownMembersKept() {
        StyleClassConfig style = StyleClassConfig.fromProjectResource(resource("a", STYLE_JSON), gson);

        String written = gson.toJson(style);
        // Writing, reading and writing again gives the same tree, so the written form is stable.
        assertEquals(JsonParser.parseString(written),
            JsonParser.parseString(gson.toJson(gson.fromJson(written, StyleClassConfig.class))));
        // The extra member "classes" survives the round trip.
        assertEquals("x", JsonParser.parseString(written).getAsJsonObject()
            .getAsJsonObject("base").getAsJsonObject("style").get("classes").getAsString());
        // The JSON keeps the camelCase direction value, while the CSS output writes
        // alternate-reverse.
        assertEquals("alternateReverse", JsonParser.parseString(written).getAsJsonObject()
            .getAsJsonArray("variants").get(2).getAsJsonObject().getAsJsonObject("animation")
            .get("direction").getAsString());
    }

    @Test
    void emptyOrMalformedStylesAreRefused() {
        assertNull(StyleClassConfig.fromProjectResource(resource("a", null), gson));
        // An attribute value that is an object is rejected while parsing.
        assertThrows(JsonParseException.class, () -> StyleClassConfig.fromProjectResource(
            resource("a", "{\"base\":{\"style\":{\"color\":{\"nested\":1}}}}"), gson));
        // A pseudo-class value outside the known set is rejected.
        assertThrows(JsonParseException.class, () -> StyleClassConfig.fromProjectResource(
            resource("a", "{\"variants\":[{\"pseudo\":\"nope\"}]}"), gson));
    }

    @Test
    void camelCaseAndCssNamesConvertBothWays() {
        assertEquals("border-top-left-radius", CamelCase.camelCaseToCss("borderTopLeftRadius"));
        // A leading capital becomes a leading hyphen, as in the vendor prefix "-webkit".
        assertEquals("-webkit", CamelCase.camelCaseToCss("Webkit"));
        assertEquals("borderTopLeftRadius", CamelCase.cssToCamelCase("border-top-left-radius"));
        // A hyphen followed by a digit is left as it is, because only letters after a hyphen are
        // capitalised.
        assertEquals("a-1b", CamelCase.cssToCamelCase("a-1b"));
        assertEquals(StyleAttribute.backgroundColor, KeyStyle.CSS.attributeOf("background-color"));
        // REACT style does not recognise the hyphenated CSS name and returns null instead of an
        // attribute.
        assertNull(KeyStyle.REACT.attributeOf("background-color"));
    }
}
