/*
 * Editable combo box offering the page URLs from the project's first pages config resource, sorted
 * alphanumerically, with an InterpolatedField as its text editor. When a property is picked
 * through the editor's button, the reference is inserted into the text and the whole text then
 * becomes the combo's selected item.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.common.project.resource.ProjectResource;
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

        List<ProjectResource> resources = adapter.getContext().getProject().getResourcesOfType(PagesConfig.RESOURCE_TYPE);

        // With no pages resource, the default empty model is kept, and free text can still be
        // typed.
        if (resources != null && !resources.isEmpty()) {
            ProjectResource resource = resources.get(0);

            PagesConfig pagesConfig = PagesConfig.fromResource(resource);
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
                        // Pushes the editor text into the selected item, so the combo's value
                        // includes the inserted reference without waiting for the editor to
                        // commit.
                        PageSelector.this.setSelectedItem(getText());
                    }
                };
            }
        });
    }


}
