// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil (not in the repository).
package com.garvozo.ignition.gateway.dataroutes.openapi;

public class SchemaUtil {
}
