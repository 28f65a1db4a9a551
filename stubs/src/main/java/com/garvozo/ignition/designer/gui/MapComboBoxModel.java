// Stand-in for the host platform's com.garvozo.ignition.designer.gui.MapComboBoxModel (not in the repository).
package com.garvozo.ignition.designer.gui;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;

/** A combo box model over the keys of a map (shown in key order); each key stands for its value. */
public class MapComboBoxModel extends DefaultComboBoxModel<String> {
    private final Map<String, Object> map = new TreeMap<>();

    public MapComboBoxModel(Map<String, ?> map) {
        setMap(map);
    }

    /** Replaces the entries (none for a null map), keeping the selection when its key is still there. */
    public void setMap(Map<String, ?> map) {
        Object selected = getSelectedItem();
        this.map.clear();
        if (map != null) {
            this.map.putAll(map);
        }
        removeAllElements();
        this.map.keySet().forEach(this::addElement);
        if (selected != null && this.map.containsKey(selected)) {
            setSelectedItem(selected);
        }
    }
}
