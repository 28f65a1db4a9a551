/*
 * Receives each StyleAttributeChangeEvent through a single callback, onStyleChanged.
 */
package com.garvozo.perspective.designer.styles.events;

import java.util.EventListener;

public interface StyleAttributeChangeListener extends EventListener {

    void onStyleChanged(StyleAttributeChangeEvent event);

}
