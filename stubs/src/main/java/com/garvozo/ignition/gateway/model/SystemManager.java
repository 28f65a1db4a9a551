// Stand-in for the host platform's gateway system manager (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.io.File;

/**
 * The gateway's directories.
 */
public class SystemManager {

    private final File dataDir;

    public SystemManager(File dataDir) {
        this.dataDir = dataDir;
    }

    public File getDataDir() {
        dataDir.mkdirs();
        return dataDir;
    }

    public File getTempDir() {
        File temp = new File(dataDir, "temp");
        temp.mkdirs();
        return temp;
    }
}
