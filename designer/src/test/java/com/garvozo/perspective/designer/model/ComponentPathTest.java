/*
 * Checks how ComponentPath turns an absolute path into one relative to a component, and how
 * PropertyPath prints binding paths.
 */
package com.garvozo.perspective.designer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.perspective.common.api.PropertyType;
import org.junit.jupiter.api.Test;

class ComponentPathTest {
    private static final ComponentPath BUTTON = new ComponentPath("root", "panel", "button");

    @Test
    void pathsBetweenComponentsUseShortcutsOrDots() {
        // From /root/panel/button, the same path gives the THIS shortcut, the parent gives PARENT,
        // and VIEW stays VIEW. Other paths start from a dotted ancestor: "." is the button, ".."
        // is panel and "..." is root. So icon becomes ./icon, label becomes ../label and header
        // becomes .../header.
        assertSame(ComponentPath.THIS, BUTTON.relativePathTo(new ComponentPath("root", "panel", "button")));
        assertSame(ComponentPath.PARENT, BUTTON.relativePathTo(new ComponentPath("root", "panel")));
        assertSame(ComponentPath.VIEW, BUTTON.relativePathTo(ComponentPath.VIEW));
        assertEquals(new ComponentPath(".", "icon"), BUTTON.relativePathTo(new ComponentPath("root", "panel", "button", "icon")));
        assertEquals(new ComponentPath("..", "label"), BUTTON.relativePathTo(new ComponentPath("root", "panel", "label")));
        assertEquals(new ComponentPath("...", "header"), BUTTON.relativePathTo(new ComponentPath("root", "header")));
        // An ancestor above the parent gets no shortcut of its own. From the icon, "...." is root,
        // so panel is reached as ..../panel.
        assertEquals(new ComponentPath("....", "panel"),
            new ComponentPath("root", "panel", "button", "icon").relativePathTo(new ComponentPath("root", "panel")));
        // Root itself and paths under another root stay absolute.
        assertEquals(new ComponentPath("root"), BUTTON.relativePathTo(new ComponentPath("root")));
        assertEquals(new ComponentPath("other", "x"), BUTTON.relativePathTo(new ComponentPath("other", "x")));

        assertEquals("/root/panel/button", BUTTON.toString());
        assertEquals(".../header", BUTTON.relativePathTo(new ComponentPath("root", "header")).toString());
    }

    @Test
    void onlyAbsolutePathsCanBeMadeRelative() {
        // A relative path can be neither the start nor the target, and a path needs at least one
        // name.
        assertThrows(IllegalArgumentException.class, () -> new ComponentPath(".", "a").relativePathTo(BUTTON));
        assertThrows(IllegalArgumentException.class, () -> BUTTON.relativePathTo(ComponentPath.PARENT));
        assertThrows(IllegalArgumentException.class, () -> new ComponentPath());
    }

    @Test
    void propertyPathsPrintAsBindingPaths() {
        PropertyPath text = new PropertyPath(new ComponentPath("root", "panel", "label"), PropertyType.props, JsonPath.parse("text"));
        // The component part is made relative, and the property type and JSON path follow after
        // dots. THIS prints as "this", and an index joins without a dot.
        assertEquals("../label.props.text", text.makeRelative(BUTTON).toString());
        assertEquals("/root/panel/label.props.text", text.toString());

        PropertyPath item = new PropertyPath(BUTTON, PropertyType.custom, JsonPath.parse("[0].name"));
        assertEquals("this.custom[0].name", item.makeRelative(BUTTON).toString());
    }
}
