// Stand-in for the host platform's com.garvozo.ignition.client.util.MultiplexedTransferable (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Offers the flavors of several transferables at once; each flavor is served by the first that has it. */
public class MultiplexedTransferable implements Transferable {
    private final Transferable[] transferables;

    public MultiplexedTransferable(Transferable... transferables) {
        this.transferables = transferables;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> flavors = new ArrayList<>();
        for (Transferable t : transferables) {
            for (DataFlavor f : t.getTransferDataFlavors()) {
                if (!flavors.contains(f)) {
                    flavors.add(f);
                }
            }
        }
        return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (Transferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (Transferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
