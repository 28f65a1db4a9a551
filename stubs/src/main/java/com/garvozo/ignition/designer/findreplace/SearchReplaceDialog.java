// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchReplaceDialog (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.designer.model.DesignerContext;
import java.util.Collection;

/** The host's find/replace dialog; the stand-in host has none to show. */
public class SearchReplaceDialog {

    /** Opens the dialog on the provider, preset to search the given selections. */
    public static void open(DesignerContext context, SearchProvider provider, Collection<?> selections) {
    }
}
