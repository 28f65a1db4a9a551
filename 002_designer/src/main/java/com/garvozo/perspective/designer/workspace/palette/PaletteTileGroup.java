/*
 * Groups tile-style palette buttons so only one can be selected at a time, while still allowing a
 * full deselect, and activates the matching component tool when a main tile or one of its variants
 * is chosen. Each main tile and its variant tiles join this group, while expand buttons join a
 * separate subgroup that follows the same deselect rule. Deselecting through setSelected clears
 * the group and sends an empty id to deactivate the tool.
 */
package com.garvozo.perspective.designer.workspace.palette;

import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.palette.tile.ComponentTile;
import com.garvozo.perspective.designer.workspace.palette.tile.MainEntryComponentTile;

import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

public class PaletteTileGroup extends ButtonGroup {
    private final ViewWorkspace workspace;

    /**
     * Holds the main tiles' expand buttons, so at most one of them is selected at a time.
     */
    private final ButtonGroup subgroup;

    public PaletteTileGroup(ViewWorkspace workspace) {
        this.workspace = workspace;
        // A plain ButtonGroup ignores setSelected with false; this override lets a selected expand
        // button be turned off, which clears the subgroup and deactivates the tool.
        subgroup = new ButtonGroup() {
            @Override
            public void setSelected(ButtonModel model, boolean selected) {
                if (!selected) {
                    clearSelection();
                    deactivateComponentTool();
                } else {
                    super.setSelected(model, true);
                }
            }
        };
    }

    /**
     * Every button added must be a MainEntryComponentTile, or the cast fails with a
     * ClassCastException.
     */
    public void add(AbstractButton button) {
        super.add(button);
        MainEntryComponentTile mainTile = ((MainEntryComponentTile) button);
        // Fires on both selection and deselection and requests the main entry's tool either way;
        // on deselection it also clears that tile's variant selection.
        mainTile.addItemListener(e -> {
            maybeActiveComponentTool(mainTile.getComponent().id(), mainTile.getEntry().getVariantId());
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                mainTile.clearVariantSelection();
            }
        });

        subgroup.add(mainTile.getExpandButton());

        // Variant tiles join this same group, so choosing one deselects its main tile and any
        // other tile. Only selection activates a tool, using the main tile's component id with the
        // variant's own id.
        List<ComponentTile> variantList = mainTile.getTiles();
        if (variantList != null && !variantList.isEmpty()) {
            variantList.forEach(i -> {
                i.addItemListener(c -> {
                    if (c.getStateChange() == ItemEvent.SELECTED) {
                        maybeActiveComponentTool(mainTile.getComponent().id(), ((ComponentTile) c.getItem()).getEntry()
                            .getVariantId());
                    }
                });
                super.add(i);
            });
        }
    }

    /**
     * Passing false clears the whole group instead of being ignored, then sends an empty id to
     * deactivate the tool.
     */
    public void setSelected(ButtonModel model, boolean selected) {
        if (!selected) {
            clearSelection();
            deactivateComponentTool();
        } else {
            super.setSelected(model, true);
        }
    }

    /**
     * Stops at the first button whose model is the selection and clears its variants only if it is
     * a main tile; if no model matches, it does nothing.
     */
    public void clearVariantSelection() {
        ButtonModel selection = getSelection();
        for (AbstractButton button : Collections.list(getElements())) {
            if (button.getModel() == selection) {
                if (button instanceof MainEntryComponentTile) {
                    ((MainEntryComponentTile) button).clearVariantSelection();
                }
                return;
            }
        }
    }

    /**
     * Returns null when nothing is selected, or when the selected button is a variant tile rather
     * than a main tile.
     */
    public MainEntryComponentTile getSelectedTile() {
        ButtonModel selection = getSelection();
        for (AbstractButton button : Collections.list(getElements())) {
            if (button.getModel() == selection) {
                return button instanceof MainEntryComponentTile ? (MainEntryComponentTile) button : null;
            }
        }
        return null;
    }

    /**
     * Does nothing when no view editor is open.
     */
    private void maybeActiveComponentTool(String componentId, String variantId) {
        ViewResourceEditor activeViewEditor = workspace.getViewEditor();

        if (activeViewEditor == null) {
            return;
        }

        workspace.getViewEditor().getBridge().activateComponentTool(componentId, variantId);
    }

    private void deactivateComponentTool() {
        ViewResourceEditor viewEditor = workspace.getViewEditor();
        if (viewEditor != null) {
            viewEditor.getBridge().activateComponentTool("");
        }
    }
}
