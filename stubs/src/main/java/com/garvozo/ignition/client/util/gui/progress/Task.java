// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.progress.Task (not in the repository).
package com.garvozo.ignition.client.util.gui.progress;

public class Task {
}
