package com.garvozo.perspective.gateway.session;

import com.garvozo.perspective.gateway.event.RedundancyStateChangeEvent;

/**
 * Listens for changes in redundancy state to determine how to act.
 */
public interface RedundancyStateListener {

    /**
     * Triggered whenever the Gateway goes inactive.
     */
    void onGatewayInactive();

    /**
     * Triggered whenever the redundancy state changes. This is useful for letting clients know!
     */
    void onRedundancyStateChange(RedundancyStateChangeEvent evt);

}
