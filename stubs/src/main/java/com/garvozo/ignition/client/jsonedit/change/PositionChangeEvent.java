// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.change.PositionChangeEvent (not in the repository).
package com.garvozo.ignition.client.jsonedit.change;

public class PositionChangeEvent {
}
