// Stand-in for the host platform's com.garvozo.ignition.gateway.model.SystemPropertiesRecord (not in the repository).
package com.garvozo.ignition.gateway.model;

public class SystemPropertiesRecord {
}
