/*
 * Immutable record of one view's id, resource and mount paths, and its component and binding
 * counts.
 */
package com.garvozo.perspective.gateway.session;

public record PerspectiveViewInfo(
    String id,
    String resourcePath,
    String mountPath,
    int componentCount,
    int bindingCount
) {}
