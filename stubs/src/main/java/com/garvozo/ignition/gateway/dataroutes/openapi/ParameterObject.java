// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.openapi.ParameterObject (not in the repository).
package com.garvozo.ignition.gateway.dataroutes.openapi;

public class ParameterObject {
}
