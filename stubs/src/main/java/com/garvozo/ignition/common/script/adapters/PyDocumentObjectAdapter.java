// Stand-in for the host platform's com.garvozo.ignition.common.script.adapters.PyDocumentObjectAdapter (not in the repository).
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;

import org.python.core.PyObject;

/** A document as scripts see it. */
public class PyDocumentObjectAdapter {

    private final Document document;

    public PyDocumentObjectAdapter(Document document) {
        this.document = document;
    }

    /** A fresh copy of the document as plain Python values (dicts, lists, numbers, strings). */
    public PyObject toDict() {
        return TypeUtilities.gsonToPy(document.getRoot());
    }
}
