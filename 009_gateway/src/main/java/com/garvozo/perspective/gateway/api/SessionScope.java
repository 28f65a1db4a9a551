/*
 * Tells whether a session serves a client or the designer.
 */
package com.garvozo.perspective.gateway.api;

public enum SessionScope {
    Client,
    Designer
}
