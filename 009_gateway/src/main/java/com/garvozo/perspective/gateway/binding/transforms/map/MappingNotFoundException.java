package com.garvozo.perspective.gateway.binding.transforms.map;

/**
 * Thrown by getOutput when no mapping matches the input; the transform then falls back to its
 * fallback value, or to the input itself when there is none.
 */
class MappingNotFoundException extends RuntimeException {

    /**
     * Carries no cause and not the input value; the message is always this fixed text.
     */
    MappingNotFoundException() {
        super("No mapping matches the input value");
    }
}
