// Stand-in for the host platform's com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory (not in the repository).
package com.garvozo.ignition.gateway.expressions;

public class GatewayFunctionFactory {
}
