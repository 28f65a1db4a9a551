// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A cursor over search objects that builds its contents only when first walked: initialize() adds
 * objects and child cursors, which are walked depth first in the order added.
 */
public abstract class AbstractDeferredCursor implements Iterator<SearchObject> {
    private final Deque<Object> contents = new ArrayDeque<>();
    private boolean initialized;
    private Iterator<? extends SearchObject> current;

    protected abstract void initialize();

    protected void addSearchObject(SearchObject object) {
        contents.add(object);
    }

    protected void addSearchCursor(Iterator<? extends SearchObject> cursor) {
        contents.add(cursor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasNext() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        while (true) {
            if (current != null && current.hasNext()) {
                return true;
            }
            current = null;
            Object o = contents.peek();
            if (o == null) {
                return false;
            }
            if (o instanceof SearchObject) {
                return true;
            }
            current = (Iterator<? extends SearchObject>) contents.poll();
        }
    }

    @Override
    public SearchObject next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current != null ? current.next() : (SearchObject) contents.poll();
    }
}
