/*
 * Sets a box-shadow string into ShadowEditor and reads it back, to check how the editor orders,
 * keeps and clears the parts.
 */
package com.garvozo.perspective.designer.styles.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import java.awt.GraphicsEnvironment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShadowEditorTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh editor. That is
     * why the second test first sets a full shadow.
     */
    private final ShadowEditor editor = new ShadowEditor(StyleAttribute.boxShadow);

    private String edit(String value) {
        editor.setValue(value);
        return editor.getValue();
    }

    @BeforeAll
    static void needsADisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: .ci/run runs the build under xvfb-run");
    }

    @Test
    void shadowIsWrittenColourFirstWhicheverOrderItWasIn() {
        assertEquals("#ff0000 2px 3px 4px", edit("#ff0000 2px 3px 4px"));
        assertEquals("#00ff00 2px 3px 4px", edit("2px 3px 4px #00ff00"));
        assertEquals("#00f 1px 1px", edit("1px 1px #00f"));
    }

    @Test
    void missingPartsKeepTheirValuesOrClearTheShadow() {
        edit("#ff0000 2px 3px 4px");
        // The two lengths replace the offsets, while the colour and blur stay from the previous
        // value. A value with three lengths and no colour comes back without a colour, and "none"
        // gives an empty string.
        assertEquals("#ff0000 5px 6px 4px", edit("5px 6px"));
        assertEquals("1px 2px 8px", edit("1px 2px 8px"));
        assertEquals("", edit("none"));
    }
}
