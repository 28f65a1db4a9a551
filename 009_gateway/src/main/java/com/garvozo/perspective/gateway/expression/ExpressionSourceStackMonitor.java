package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.binding.InteractionListener;

import java.util.List;

/**
 * An interface that can be optionally implemented by an ExpressionInteractionListener to obtain more
 * detailed information about changes propagating up the call stack (via binding listeners).
 *
 * Useful for performance optimization or logging.
 */
public interface ExpressionSourceStackMonitor extends InteractionListener {
    /**
     * Variant of the update callback that carries the chain of sources behind the change.
     */
    void childInteractionUpdated( List<Object> sources );
}
