package com.garvozo.perspective.designer.workspace.palette;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;

import org.apache.commons.lang3.StringUtils;

/**
 * The palette's search field: any text filters the palette by entry label, and clearing the text
 * restores the category view.
 */
class ComponentPaletteFilterField extends QuickFilterField {

    private final FilterablePalette palette;

    ComponentPaletteFilterField(FilterablePalette palette) {
        this.palette = palette;
        // Lets the typed text use wildcards when the filter matches entry labels.
        setWildcardEnabled(true);
        setHintText(BundleUtil.i18n("words.filter"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyFilter(String text) {
        // The palette is null while the super constructor wires the text field up.
        if (palette == null) {
            return;
        }
        // Text made only of whitespace counts as empty, so it restores the category view instead
        // of filtering.
        if (StringUtils.isBlank(text)) {
            palette.clear();
        } else {
            // The filter built by the field is applied to the palette with the raw text.
            palette.filter((Filter<String>) getFilter(), text);
        }
    }
}
