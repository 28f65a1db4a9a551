// Stand-in for the host platform's com.garvozo.ignition.common.gateway.HttpURL (not in the repository).
package com.garvozo.ignition.common.gateway;

public class HttpURL {
}
