// Stand-in for the host platform's com.garvozo.ignition.common.modules.ModuleInfo (not in the repository).
package com.garvozo.ignition.common.modules;

public class ModuleInfo {
}
