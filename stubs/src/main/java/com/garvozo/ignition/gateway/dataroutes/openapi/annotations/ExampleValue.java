// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue (not in the repository).
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

public @interface ExampleValue {

    String value();
}
