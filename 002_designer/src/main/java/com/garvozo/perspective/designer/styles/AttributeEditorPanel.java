/*
 * Lays out a style attribute's header above its editor component in a MigLayout panel and ties the
 * panel's visibility to that editor component. As a style change listener, it reloads the editor's
 * value when an undo or cancel event arrives for the editor's own attribute.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeEvent;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AttributeEditorPanel extends JPanel implements StyleAttributeChangeListener {


    private final StyleAttributeEditor editor;
    private final JComponent headerComponent;

    //use a constant constraint so that it can be visible even if editor is blank
    private static final String HEADER_CONSTRAINT = "hidemode 0, wrap";


    public AttributeEditorPanel(StyleAttributeEditor editor) {
        this(editor, createBaseHeader(editor.getAttribute()));
    }

    public AttributeEditorPanel(StyleAttributeEditor editor, JComponent headerComponent) {
        this.editor = editor;
        this.headerComponent = headerComponent;
        setLayout(new MigLayout("ins 0, hidemode 3"));
        setOpaque(false);

        add(headerComponent, HEADER_CONSTRAINT, 0);
        add(editor.getComponent(), "pushx, growx");
    }

    /**
     * The title comes from the bundle key built from the attribute's name. When the bundle has no
     * entry, the CSS name is used with hyphens turned into spaces and its first letter
     * capitalized, so "font-size" becomes "Font size".
     */
    public static JComponent createBaseHeader(StyleAttribute attribute) {
        String title = BundleUtil.get().getString("perspective.StyleAttribute." + attribute.name());
        if (title == null) {
            title = StringUtils.capitalize(StringUtils.replaceChars(attribute.getCss(), '-', ' '));
        }
        return new HeaderLabel(title);
    }



    JComponent getHeaderComponent() {
        return headerComponent;
    }

    @Override
    public boolean isVisible() {
        // Returns the editor component's visibility, so the whole panel, header included, counts
        // as hidden whenever the editor is hidden.
        return editor.getComponent().isVisible();
    }

    @Override
    public void onStyleChanged(StyleAttributeChangeEvent event) {
        // Attributes are compared by reference, and event types other than undo or cancel leave
        // the editor untouched.
        if (event.getAttribute() == editor.getAttribute()) {
            if (event.getType() == StyleAttributeChangeEvent.EventType.UNDO || event.getType() == StyleAttributeChangeEvent.EventType.CANCEL) {
                editor.setValue(event.getNewValue());
            }
        }
    }
}
