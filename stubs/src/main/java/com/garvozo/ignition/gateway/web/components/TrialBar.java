// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.TrialBar (not in the repository).
package com.garvozo.ignition.gateway.web.components;

public class TrialBar {
}
