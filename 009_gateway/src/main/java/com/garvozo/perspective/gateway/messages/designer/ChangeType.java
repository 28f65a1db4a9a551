package com.garvozo.perspective.gateway.messages.designer;

import com.garvozo.ignition.common.gson.annotations.SerializedName;

/**
 * Gson writes and reads each constant by its quoted number, not its name, so the serialized names
 * must stay in step with the values passed to the constructor.
 */
public enum ChangeType {
    @SerializedName("0")
    ADD         (0), // add a component with given path
    /**
     * delete a component with given path (Doesn't accept args)
     */
    @SerializedName("1")
    DELETE      (1),
    /**
     * update a component at the given path to be this.update
     */
    @SerializedName("2")
    REPLACE     (2),
    /**
     * request a full resync of the client state (Doesn't accept args)
     */
    @SerializedName("3")
    RESYNC      (3);

    private int value;

    /**
     * Returns the same number the constant carries in its serialized name.
     */
    public int getValue() {
        return value;
    }

    ChangeType(int value) {
        this.value = value;
    }
}
