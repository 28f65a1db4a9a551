/*
 * Contract for a page's outgoing message link: it identifies the project and page, reports whether
 * it is open, sends typed payloads and closes.
 */
package com.garvozo.perspective.gateway.model;

import java.io.IOException;

public interface MessageChannel {

    String getProject();

    String getPageId();

    boolean isOpen();

    boolean isClosed();

    void send(String messageType, String payload) throws IOException;

    void close();
}
