// Stand-in for the host platform's com.garvozo.ignition.common.model.CommonContext (not in the repository).
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;

/** The services that expressions and scripts run against. */
public interface CommonContext {
    TagManager getTagManager();

    ScriptManager getScriptManager();
}
