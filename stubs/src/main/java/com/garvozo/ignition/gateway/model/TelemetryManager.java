// Stand-in for the host platform's com.garvozo.ignition.gateway.model.TelemetryManager (not in the repository).
package com.garvozo.ignition.gateway.model;

public class TelemetryManager {
}
