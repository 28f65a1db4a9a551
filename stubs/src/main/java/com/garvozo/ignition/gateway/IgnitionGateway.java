// Stand-in for the host platform's com.garvozo.ignition.gateway.IgnitionGateway (not in the repository).
package com.garvozo.ignition.gateway;

public class IgnitionGateway {
}
