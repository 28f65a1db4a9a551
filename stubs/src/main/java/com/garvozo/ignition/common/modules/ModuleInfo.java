// Stand-in for the host platform's com.garvozo.ignition.common.modules.ModuleInfo (not in the repository).
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.model.Version;

/** What a module says about itself: its id, name and version. */
public class ModuleInfo {

    private final String id;
    private final String name;
    private final Version version;

    /** A module that gives no description: no id or name, version 0.0.0. */
    public ModuleInfo() {
        this(null, null, new Version(0, 0, 0));
    }

    public ModuleInfo(String id, String name, Version version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
