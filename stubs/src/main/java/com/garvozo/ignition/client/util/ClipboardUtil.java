// Stand-in for the host platform's com.garvozo.ignition.client.util.ClipboardUtil (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/** Reads the system clipboard. */
public class ClipboardUtil {

    /** The clipboard's text, or null when it holds no text. */
    public static String doPasteTransferableFromClipboard() throws Exception {
        Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return null;
        }
        return (String) contents.getTransferData(DataFlavor.stringFlavor);
    }
}
