package com.garvozo.perspective.common;

/**
 * Designer notices about the design session that sit beside {@link PerspectiveModuleRpc}.
 */
public interface PerspectiveDesignSessionRpc {

    /**
     * The designer has saved the project.
     */
    void designerSaved();
}
