package com.garvozo.perspective.gateway.model;

import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

/**
 * The event actions of an element in the designer, where the event config can be replaced while the
 * element runs.
 */
class DesignerActionCollection extends ActionCollection {

    DesignerActionCollection(PerspectiveElement eventSource, EventConfig config) {
        super(eventSource, config);
    }

    /**
     * Replaces the whole event config: the old sequences are shut down and the new ones built and
     * started. The element keeps running, so its onStartup and onShutdown events are not fired.
     */
    void alter(EventConfigChange change) {
        // Null-checked on both sides because init may leave actions null.
        if (actions != null) {
            actions.values().forEach(ActionSequence::shutdown);
        }

        // The old sequences are shut down before init replaces actions, so none is dropped while
        // still running.
        init(change.eventConfig);

        if (actions != null) {
            actions.values().forEach(ActionSequence::startup);
        }
    }
}
