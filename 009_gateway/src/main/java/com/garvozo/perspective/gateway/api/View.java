package com.garvozo.perspective.gateway.api;

import com.google.common.eventbus.EventBus;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.PropertyConfig;

import java.util.Optional;

public interface View extends PerspectiveElement {
    /**
     * MDC key for the view.
     */
    String MDC_VIEW = "view";

    ViewInstanceId getId();

    Component getRootContainer();

    @Deprecated
    EventBus getViewEventBus();

    EventManager getViewEventManager();

    /**
     * Both lookups return an empty Optional when no element matches.
     */
    Optional<PerspectiveElement> findChildByPath(String relativePath);

    Optional<PerspectiveElement> findChildByIndexLocation(String indexLocation);

    /**
     * The config of a property of the view, empty when the view has none for it.
     */
    Optional<PropertyConfig> getPropertyConfig(PropertyKey property);
}
