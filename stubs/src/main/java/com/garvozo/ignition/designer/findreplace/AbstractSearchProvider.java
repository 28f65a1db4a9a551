// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.AbstractSearchProvider (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/** Base of a find/replace source: its name, categories, optional object selection and its search objects. */
public abstract class AbstractSearchProvider implements SearchProvider {

    /** What the find/replace dialog hands a provider so it can let the user pick what to search. */
    public interface SelectedObjectsHandler {
        JComponent getSelectionComponent();

        List<Object> getPreviousSelection();

        void setSelectedObjects(List<Object> selection);
    }

    public abstract String getName();

    public List<Object> getCategories() {
        return List.of();
    }

    public boolean hasSelectableObjects() {
        return false;
    }

    protected String getSelectableObjectBaseKey() {
        return null;
    }

    public String selectedObjectsToString(List<Object> toBeStringified) {
        return toBeStringified == null ? "" : toBeStringified.toString();
    }

    public void selectObjects(SelectedObjectsHandler handler) {
    }

    public abstract Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
                                                                     List<Object> selected,
                                                                     TaskProgressListener progress);
}
