// Stand-in for the host platform's com.garvozo.ignition.common.jsonschema.JsonSchemaBuilder (not in the repository).
package com.garvozo.ignition.common.jsonschema;

public class JsonSchemaBuilder {
}
