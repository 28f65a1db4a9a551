// Stand-in for the host platform's com.garvozo.ignition.client.util.ResourceTransferUtil (not in the repository).
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Moves project resources through the clipboard (within this JVM). */
public class ResourceTransferUtil {
    public static final DataFlavor DATA_FLAVOR = new DataFlavor(List.class, "Project resources");

    public static Transferable toTransferable(List<ProjectResource> resources) {
        List<ProjectResource> copy = new ArrayList<>(resources);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DATA_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DATA_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return copy;
            }
        };
    }

    /** The resources of the given type held by the transferable; empty when it holds none. */
    public static List<ProjectResource> fromTransferable(Transferable data, ResourceType type) {
        if (data == null || !data.isDataFlavorSupported(DATA_FLAVOR)) {
            return List.of();
        }
        try {
            List<?> list = (List<?>) data.getTransferData(DATA_FLAVOR);
            return list.stream()
                .filter(o -> o instanceof ProjectResource)
                .map(o -> (ProjectResource) o)
                .filter(r -> type == null || type.equals(r.getResourceType()))
                .collect(Collectors.toList());
        } catch (UnsupportedFlavorException | IOException e) {
            return List.of();
        }
    }
}
