// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchObjectAggregator (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the search objects of a search in order: plain objects as they are, cursors (iterators of
 * objects, e.g. AbstractDeferredCursor) opened when reached. Each top-level entry done counts as one
 * step of progress.
 */
public class SearchObjectAggregator implements Iterator<SearchObject> {
    private final TaskProgressListener progress;
    private final Deque<Iterator<?>> entries = new ArrayDeque<>();
    private final Deque<Object> pending = new ArrayDeque<>();
    private int done;
    private SearchObject next;

    public SearchObjectAggregator() {
        this(null);
    }

    public SearchObjectAggregator(TaskProgressListener progress) {
        this.progress = progress;
    }

    public void add(SearchObject object) {
        pending.add(object);
    }

    public void add(Iterator<? extends SearchObject> cursor) {
        pending.add(cursor);
    }

    @Override
    public boolean hasNext() {
        while (next == null) {
            if (entries.isEmpty()) {
                if (pending.isEmpty()) {
                    return false;
                }
                Object entry = pending.poll();
                if (entry instanceof SearchObject) {
                    next = (SearchObject) entry;
                    step();
                    continue;
                }
                entries.push((Iterator<?>) entry);
            }
            Iterator<?> top = entries.peek();
            if (top.hasNext()) {
                Object o = top.next();
                if (o instanceof SearchObject) {
                    next = (SearchObject) o;
                }
            } else {
                entries.pop();
                if (entries.isEmpty()) {
                    step();
                }
            }
        }
        return true;
    }

    private void step() {
        done++;
        if (progress != null) {
            progress.setProgress(done);
        }
    }

    @Override
    public SearchObject next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SearchObject o = next;
        next = null;
        return o;
    }
}
