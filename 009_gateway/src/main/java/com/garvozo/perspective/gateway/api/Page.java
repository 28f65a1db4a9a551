/*
 * A client page: its id, creation time and views, a typed message send that may throw IOException,
 * event buses, connection state, closing with an optional reason, and starting an authentication
 * challenge.
 */
package com.garvozo.perspective.gateway.api;

import com.google.common.eventbus.EventBus;
import com.garvozo.perspective.gateway.model.ViewModel;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface Page extends PerspectiveElement {

    String getId();

    long getCreated();

    List<ViewModel> getViews();

    void send(String messageType, String messagePayload) throws IOException;

    /**
     * Kept alongside getPageEventManager, which offers the same posting through EventManager.
     */
    @Deprecated
    EventBus getPageEventBus();

    EventManager getPageEventManager();

    boolean isConnected();

    void close(@Nullable String reason);

    void newAuthChallenge(AuthChallengeRequest authChallengeRequest) throws Exception;

}
