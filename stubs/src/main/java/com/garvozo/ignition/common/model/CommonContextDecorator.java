// Stand-in for the host platform's com.garvozo.ignition.common.model.CommonContextDecorator (not in the repository).
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;

/** A context that hands every call to another one; subclasses replace single services. */
public class CommonContextDecorator implements CommonContext {

    private final CommonContext delegate;

    public CommonContextDecorator(CommonContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public TagManager getTagManager() {
        return delegate.getTagManager();
    }

    @Override
    public ScriptManager getScriptManager() {
        return delegate.getScriptManager();
    }
}
