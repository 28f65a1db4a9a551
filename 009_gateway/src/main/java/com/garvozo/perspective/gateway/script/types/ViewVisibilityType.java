/*
 * Lists the three visibility actions for a view, each printing as the lowercase string the client
 * uses.
 */
package com.garvozo.perspective.gateway.script.types;

public enum ViewVisibilityType {

    OPEN("open"),
    CLOSE("close"),
    TOGGLE("toggle");

    private final String value;

    ViewVisibilityType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
