/*
 * Mutable public-field record of a key event's key state, modifier flags and a list of matches
 * strings.
 */
package com.garvozo.perspective.gateway.messages;

import java.util.ArrayList;

public class KeyEventMsg {
    public static final String PROTOCOL = "key-event";

    public String name;
    public String code;
    public String key;
    public int location;
    public boolean repeat;
    public boolean isComposing;
    public boolean ctrlKey;
    public boolean shiftKey;
    public boolean altKey;
    public boolean metaKey;
    public ArrayList<String> matches;
}
