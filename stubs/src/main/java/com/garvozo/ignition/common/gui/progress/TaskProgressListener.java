// Stand-in for the host platform's com.garvozo.ignition.common.gui.progress.TaskProgressListener (not in the repository).
package com.garvozo.ignition.common.gui.progress;

/** Hears how far a long task has got; the stand-in keeps the figures. */
public class TaskProgressListener {
    private volatile boolean indeterminate;
    private volatile int progressMax;
    private volatile int progress;

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
