package com.garvozo.perspective.gateway.script.types;

/**
 * The list of supported workstation display types.
 */
public enum WorkstationModeType {

    /**
     * The wire value is "window", not "windowed", so name() and toString() differ for this
     * constant.
     */
    WINDOWED("window"),
    KIOSK("kiosk");

    private final String value;

    WorkstationModeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
