package com.garvozo.perspective.gateway.script.messages;

/**
 * Sends a message from the gateway to the client to change the theme.
 */
public class ThemeChangePayload {
    /**
     * This is the only data carried. Nothing here checks the name against any list of themes.
     */
    public String name;
}
