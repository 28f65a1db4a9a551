/*
 * Builds one collapsible palette section for a category. The title is the capitalized category
 * name, and the body stacks one PaletteItem per component descriptor vertically, in list order.
 * Each item is also registered with the shared PaletteItemGroup under the descriptor's own palette
 * category. The items are kept in a local list so that preview mode and selection clearing can
 * reach every one of them.
 */
package com.garvozo.perspective.designer.workspace.palette.list;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.gui.DefaultCollapsiblePane;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.designer.workspace.palette.PaletteItemGroup;
import com.garvozo.perspective.designer.workspace.palette.Previewable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ListCategoryView extends DefaultCollapsiblePane implements Previewable {

    private final List<PaletteItem> items = new ArrayList<>();
    private final String category;

    public ListCategoryView(List<ComponentDescriptor> components, PaletteItemGroup group, String category) {
        super(StringUtils.capitalize(category));

        this.category = category;

        setTitlePaneOpaque(true);
        setBackground(IgnitionLookAndFeel.Colors.Base100);

        JPanel view = new JPanel(new MigLayout("ins 0, flowy, fillx, gap 0px, hidemode 3", "[fill]"));
        view.setBackground(IgnitionLookAndFeel.Colors.Base000);

        components.forEach(descriptor -> {
            PaletteItem item = new PaletteItem(descriptor);
            // The group key is the descriptor's paletteCategory rather than the category argument,
            // so the two may differ.
            group.add(descriptor.paletteCategory(), item);
            items.add(item);
            view.add(item, "pushx, growx");
        });

        setContentPane(view);
    }

    @Override
    public void setPreview(boolean preview) {
        // Preview mode disables every item, which makes the renderer draw its text and icon in
        // their disabled forms.
        items.forEach(e -> e.setEnabled(!preview));
    }

    public void clearSelection() {
        items.forEach(JTree::clearSelection);
    }

    public String getCategory() {
        return category;
    }
}
