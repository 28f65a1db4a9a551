// Stand-in for the host platform's com.garvozo.ignition.designer.gateway.DTGatewayInterface (not in the repository).
package com.garvozo.ignition.designer.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The designer's calls to its gateway. The stand-in host keeps uploaded images in memory, by path. */
public class DTGatewayInterface {
    private static final DTGatewayInterface INSTANCE = new DTGatewayInterface();

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static DTGatewayInterface getInstance() {
        return INSTANCE;
    }

    /** Stores an image under folder + name; a name already taken in the folder is refused. */
    public void uploadImage(Object options, String name, String description, String type, String folder,
                            int width, int height, byte[] data) throws GatewayException {
        if (name == null || name.isBlank() || data == null) {
            throw new GatewayException("An image needs a name and data");
        }
        String path = (folder == null ? "" : folder) + name;
        if (images.putIfAbsent(path, data.clone()) != null) {
            throw new GatewayException("An image named '" + path + "' already exists");
        }
    }
}
