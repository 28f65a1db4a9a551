// Stand-in for the host platform's com.garvozo.ignition.client.util.LocalObjectTransferable (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Carries a Java object within this JVM, under a flavor made for its class. */
public class LocalObjectTransferable implements Transferable {
    private static final Map<Class<?>, DataFlavor> FLAVORS = new ConcurrentHashMap<>();

    private final Object object;
    private final DataFlavor flavor;

    public LocalObjectTransferable(Object object) {
        this.object = object;
        this.flavor = flavorForClass(object.getClass());
    }

    /** The one flavor that stands for objects of the class. */
    public static DataFlavor flavorForClass(Class<?> clazz) {
        return FLAVORS.computeIfAbsent(clazz, c -> {
            try {
                return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + c.getName(), c.getSimpleName(),
                    c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f)) {
            throw new UnsupportedFlavorException(f);
        }
        return object;
    }
}
