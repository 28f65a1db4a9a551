/*
 * Holds a path and the indices of the selected pipes, with equality over both and a clone that
 * gets its own list.
 */
package com.garvozo.perspective.designer.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PipeSelectionDetail {
    public String path = "";
    public List<Integer> selectedPipes = new ArrayList<>();


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PipeSelectionDetail) {
            // List equality is order-sensitive, so [1, 2] and [2, 1] make two details unequal.
            return ((PipeSelectionDetail) obj).path.equals(this.path) && ((PipeSelectionDetail) obj).selectedPipes.equals(this.selectedPipes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.path, this.selectedPipes);
    }

    @Override
    public PipeSelectionDetail clone() {
        PipeSelectionDetail clone = new PipeSelectionDetail();
        clone.path = this.path;
        // Copying the list keeps edits to the clone's selection off the original.
        clone.selectedPipes = new ArrayList<>(this.selectedPipes);
        return clone;
    }

}
