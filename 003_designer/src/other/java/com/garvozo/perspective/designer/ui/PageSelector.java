/*
 * An editable combo box of the page URLs in the project's first pages-config resource, sorted by
 * Comparators.alphaNumeric. Its editor is an InterpolatedField, so property references can be
 * inserted, and each insertion is pushed into the combo's selected item. A project with no such
 * resource leaves the list empty.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.PropertyPath;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class PageSelector extends JComboBox<String> {

    public PageSelector(DesignAdapter adapter) {
        List<Resource> resources = adapter.getContext().getProject().getResourcesOfType(PagesConfig.RESOURCE_TYPE);

        if (resources != null && !resources.isEmpty()) {
            // Only the first pages resource is read; any further ones are ignored.
            Resource resource = resources.get(0);
            PagesConfig pagesConfig = PagesConfig.fromResource(resource);

            // The URLs are copied into a new list so they can be sorted without touching the
            // config's map.
            List<String> urls = new ArrayList<>(pagesConfig.pages.keySet());
            urls.sort(Comparators.alphaNumeric(false));

            setModel(new DefaultComboBoxModel<>(urls.toArray(new String[0])));
        }

        setEditable(true);
        setEditor(new BasicComboBoxEditor() {
            @Override
            protected JTextField createEditorComponent() {
                return new InterpolatedField(adapter) {
                    @Override
                    protected void onPropertySelected(PropertyPath path) {
                        super.onPropertySelected(path);
                        // After the reference is inserted, the full field text becomes the
                        // selected item, so the combo holds the new value without the user
                        // pressing Enter.
                        PageSelector.this.setSelectedItem(getText());
                    }
                };
            }
        });
    }

}
