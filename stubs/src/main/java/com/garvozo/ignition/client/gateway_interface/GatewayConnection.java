// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.GatewayConnection (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.HttpURL;

import java.util.List;

/** A designer's connection to a gateway: the address in use, every known address, and the session. */
public interface GatewayConnection {
    HttpURL getGatewayAddress();

    List<HttpURL> getAllAddresses();

    GatewayInterface getGatewayInterface();
}
