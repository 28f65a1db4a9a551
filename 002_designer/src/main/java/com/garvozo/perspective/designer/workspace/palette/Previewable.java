/*
 * Lets a palette view be switched into or out of preview mode.
 */
package com.garvozo.perspective.designer.workspace.palette;

public interface Previewable {
    void setPreview(boolean preview);
}
