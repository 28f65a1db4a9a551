// Stand-in for the host platform's com.garvozo.ignition.designer.gateway.DTGatewayInterface (not in the repository).
package com.garvozo.ignition.designer.gateway;

public class DTGatewayInterface {
}
