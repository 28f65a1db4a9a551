// Stand-in for the host platform's com.garvozo.ignition.common.gui.progress.TaskProgressListener (not in the repository).
package com.garvozo.ignition.common.gui.progress;

public class TaskProgressListener {
}
