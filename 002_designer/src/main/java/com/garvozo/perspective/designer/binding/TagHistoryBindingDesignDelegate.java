/*
 * Registers the "tag-history" binding type in the designer. The delegate supplies its id, the
 * bundle keys for its name and description, and the "history" icon, and hands editing to a
 * TagHistoryBindingConfigPanel. Because it implements TagHistoryBindingConstants, that interface's
 * constants are in scope here without qualification.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.config.constants.TagHistoryBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.binding.taghistory.TagHistoryBindingConfigPanel;

import javax.swing.Icon;

public class TagHistoryBindingDesignDelegate extends BindingDesignDelegate implements TagHistoryBindingConstants {
    TagHistoryBindingDesignDelegate() {
        super("tag-history", "perspective.Binding.TagHistory.Name", "perspective.Binding.TagHistory.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("history");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new TagHistoryBindingConfigPanel(context);
    }
}
