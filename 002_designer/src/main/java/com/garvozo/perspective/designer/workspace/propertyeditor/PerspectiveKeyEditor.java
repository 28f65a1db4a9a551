/*
 * Key editor that adds one rule to the inherited validators: a new key must be non-null and match
 * PropertyRef.NAME, or the "Invalid key name" message is returned.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.KeyEditorField;
import com.garvozo.perspective.common.api.PropertyRef;

import java.util.ArrayList;
import java.util.List;

public class PerspectiveKeyEditor extends KeyEditorField {

    private static final KeyValidator VALIDATOR = (node, oldKey, newKey) -> {
        if (newKey == null || !PropertyRef.NAME.matcher(newKey).matches()) {
            return "Invalid key name";
        }
        // Returning null means the key passed this check.
        return null;
    };

    PerspectiveKeyEditor(DocumentNode node) {
        super(node);
    }

    @Override
    protected List<KeyValidator> getValidators() {
        List<KeyValidator> ret = new ArrayList<>(super.getValidators());
        ret.add(VALIDATOR);
        return ret;
    }
}
