/*
 * Holds one key event handler's settings, converts them to and from JSON, and builds the handler's
 * name from them. The name is rebuilt only when updateName runs: the no-argument constructor calls
 * it, and the JSON constructor calls it only when no name is stored. Setters and the copy
 * constructor leave the name as it is. Equality and hashing use only the name and the enabled
 * flag, so changing settings without calling updateName leaves the object comparing as before.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One key event handler configuration of the session events: which browser key event (key down,
 * key up, or a regex over the typed characters) runs the handler script. The generated name
 * identifies the configuration; the client reports matched events by that name.
 */
public class KeyEvent {

    /**
     * Lower-cased, the constant name is the first segment of the name, e.g. "keydown:". Its exact
     * name is written to JSON and read back with valueOf, so renaming a constant makes stored
     * configurations fail to load.
     */
    public enum EventMode {
        KEYDOWN,
        KEYUP,
        REGEX
    }

    /**
     * Chooses whether eventBoundKey or eventBoundCode goes into the name; it has no effect on the
     * name in REGEX mode.
     */
    public enum EventBound {
        KEY,
        CODE
    }

    /**
     * The KeyboardEvent.key values a handler can be bound to in KEY mode.
     */
    public static final List<String> KEY_VALUES;

    static {
        // Built in a fixed order: F1 to F12, then 25 named keys, then a to z, then 0 to 9, which
        // gives 73 entries.
        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            keys.add("F" + i);
        }
        // The single space string is the key value the browser reports for the space bar.
        keys.addAll(Arrays.asList(
            "Enter", "Escape", "Tab", "Backspace", "Delete", "Insert", " ",
            "ArrowUp", "ArrowDown", "ArrowLeft", "ArrowRight",
            "Home", "End", "PageUp", "PageDown",
            "Alt", "Control", "Shift", "Meta", "CapsLock", "NumLock", "ScrollLock",
            "PrintScreen", "Pause", "ContextMenu"
        ));
        for (char c = 'a'; c <= 'z'; c++) {
            keys.add(String.valueOf(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            keys.add(String.valueOf(c));
        }
        // Wrapped as unmodifiable because this one list is shared by every caller.
        KEY_VALUES = Collections.unmodifiableList(keys);
    }

    /**
     * Empty only until a constructor sets it; with all defaults updateName gives "keydown:key:F1".
     */
    private String name = "";
    private boolean enabled = true;
    private EventMode eventMode = EventMode.KEYDOWN;
    private EventBound eventBound = EventBound.KEY;
    /**
     * Defaults to "F1", the first entry of KEY_VALUES.
     */
    private String eventBoundKey = "F1";
    private String eventBoundCode = "";
    private boolean altEventModifier;
    private boolean controlEventModifier;
    private boolean shiftEventModifier;
    private boolean metaEventModifier;
    private String regexPattern = "";
    private int regexWindow = 1;
    private boolean capturePhaseEventOption;
    private boolean preventDefaultEventOption;
    private boolean stopPropagationEventOption;

    public KeyEvent() {
        updateName();
    }

    /**
     * Copies the name as stored instead of recomputing it, so the copy equals its source even when
     * the name no longer matches the settings.
     */
    public KeyEvent(KeyEvent copy) {
        this.name = copy.name;
        this.enabled = copy.enabled;
        this.eventMode = copy.eventMode;
        this.eventBound = copy.eventBound;
        this.eventBoundKey = copy.eventBoundKey;
        this.eventBoundCode = copy.eventBoundCode;
        this.altEventModifier = copy.altEventModifier;
        this.controlEventModifier = copy.controlEventModifier;
        this.shiftEventModifier = copy.shiftEventModifier;
        this.metaEventModifier = copy.metaEventModifier;
        this.regexPattern = copy.regexPattern;
        this.regexWindow = copy.regexWindow;
        this.capturePhaseEventOption = copy.capturePhaseEventOption;
        this.preventDefaultEventOption = copy.preventDefaultEventOption;
        this.stopPropagationEventOption = copy.stopPropagationEventOption;
    }

    /**
     * Reads the form written by {@link #toJson()}; missing members keep their defaults.
     */
    public KeyEvent(JsonObject json) {
        // Missing or JSON-null members keep the field defaults; enabled falls back to true and
        // every flag falls back to false.
        this.enabled = readBoolean(json, "enabled", enabled);
        if (json.has("eventMode")) {
            // valueOf expects the exact constant name, e.g. "KEYUP". An unknown name, or a JSON
            // null under a present key, throws instead of falling back.
            this.eventMode = EventMode.valueOf(json.get("eventMode").getAsString());
        }
        if (json.has("eventBound")) {
            this.eventBound = EventBound.valueOf(json.get("eventBound").getAsString());
        }
        this.eventBoundKey = readString(json, "eventBoundKey", eventBoundKey);
        this.eventBoundCode = readString(json, "eventBoundCode", eventBoundCode);
        this.altEventModifier = readBoolean(json, "altEventModifier", false);
        this.controlEventModifier = readBoolean(json, "controlEventModifier", false);
        this.shiftEventModifier = readBoolean(json, "shiftEventModifier", false);
        this.metaEventModifier = readBoolean(json, "metaEventModifier", false);
        this.regexPattern = readString(json, "regexPattern", regexPattern);
        if (json.has("regexWindow")) {
            this.regexWindow = json.get("regexWindow").getAsInt();
        }
        this.capturePhaseEventOption = readBoolean(json, "capturePhaseEventOption", false);
        this.preventDefaultEventOption = readBoolean(json, "preventDefaultEventOption", false);
        this.stopPropagationEventOption = readBoolean(json, "stopPropagationEventOption", false);
        // Runs last so that, when no name is stored, updateName sees every setting just read. A
        // stored name is kept as is, even if it no longer matches those settings.
        if (json.has("name")) {
            this.name = json.get("name").getAsString();
        } else {
            updateName();
        }
    }

    /**
     * Null or JSON null gives the fallback; any other primitive is converted to its string form.
     */
    private static String readString(JsonObject json, String key, String fallback) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }

    /**
     * Writes every field, the name included, so the JSON constructor restores the same name
     * without recomputing it.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("enabled", enabled);
        json.addProperty("eventMode", eventMode.name());
        json.addProperty("eventBound", eventBound.name());
        json.addProperty("eventBoundKey", eventBoundKey);
        json.addProperty("eventBoundCode", eventBoundCode);
        json.addProperty("altEventModifier", altEventModifier);
        json.addProperty("controlEventModifier", controlEventModifier);
        json.addProperty("shiftEventModifier", shiftEventModifier);
        json.addProperty("metaEventModifier", metaEventModifier);
        json.addProperty("regexPattern", regexPattern);
        json.addProperty("regexWindow", regexWindow);
        json.addProperty("capturePhaseEventOption", capturePhaseEventOption);
        json.addProperty("preventDefaultEventOption", preventDefaultEventOption);
        json.addProperty("stopPropagationEventOption", stopPropagationEventOption);
        return json;
    }

    /**
     * Rebuilds the name from the settings: for example "keydown:ctrl+shift+key:F1" or
     * "regex:ab+c:3". Advanced options are appended, so handlers that differ only in them keep
     * distinct names.
     */
    public void updateName() {
        // Example: REGEX mode, pattern "ab+c", window 3 gives "regex:ab+c:3"; modifiers, bound and
        // options are ignored. Example: KEYUP with alt, CODE bound "KeyA" and preventDefault gives
        // "keyup:alt+code:KeyA:preventDefault".
        StringBuilder sb = new StringBuilder(eventMode.name().toLowerCase()).append(':');
        if (eventMode == EventMode.REGEX) {
            sb.append(regexPattern).append(':').append(regexWindow);
        } else {
            // Modifiers are always appended in the order alt, ctrl, shift, meta, so equal settings
            // give equal names however they were set.
            if (altEventModifier) sb.append("alt+");
            if (controlEventModifier) sb.append("ctrl+");
            if (shiftEventModifier) sb.append("shift+");
            if (metaEventModifier) sb.append("meta+");
            if (eventBound == EventBound.KEY) {
                sb.append("key:").append(eventBoundKey);
            } else {
                sb.append("code:").append(eventBoundCode);
            }
            if (capturePhaseEventOption) sb.append(":capture");
            if (preventDefaultEventOption) sb.append(":preventDefault");
            if (stopPropagationEventOption) sb.append(":stopPropagation");
        }
        this.name = sb.toString();
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EventMode getEventMode() {
        return eventMode;
    }

    /**
     * Like every setter here, this does not refresh the name; call updateName afterwards or the
     * name and equals keep reflecting the old settings.
     */
    public void setEventMode(EventMode eventMode) {
        this.eventMode = eventMode;
    }

    /**
     * Every EventMode constant, in declaration order.
     */
    public List<EventMode> getEventModeValues() {
        return Arrays.asList(EventMode.values());
    }

    public EventBound getEventBound() {
        return eventBound;
    }

    public void setEventBound(EventBound eventBound) {
        this.eventBound = eventBound;
    }

    public String getEventBoundKey() {
        return eventBoundKey;
    }

    public void setEventBoundKey(String eventBoundKey) {
        this.eventBoundKey = eventBoundKey;
    }

    public String getEventBoundCode() {
        return eventBoundCode;
    }

    public void setEventBoundCode(String eventBoundCode) {
        this.eventBoundCode = eventBoundCode;
    }

    public boolean getAltEventModifier() {
        return altEventModifier;
    }

    public void setAltEventModifier(boolean altEventModifier) {
        this.altEventModifier = altEventModifier;
    }

    public boolean getControlEventModifier() {
        return controlEventModifier;
    }

    public void setControlEventModifier(boolean controlEventModifier) {
        this.controlEventModifier = controlEventModifier;
    }

    public boolean getShiftEventModifier() {
        return shiftEventModifier;
    }

    public void setShiftEventModifier(boolean shiftEventModifier) {
        this.shiftEventModifier = shiftEventModifier;
    }

    public boolean getMetaEventModifier() {
        return metaEventModifier;
    }

    public void setMetaEventModifier(boolean metaEventModifier) {
        this.metaEventModifier = metaEventModifier;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

    public int getRegexWindow() {
        return regexWindow;
    }

    public void setRegexWindow(int regexWindow) {
        this.regexWindow = regexWindow;
    }

    public boolean getCapturePhaseEventOption() {
        return capturePhaseEventOption;
    }

    public void setCapturePhaseEventOption(boolean capturePhaseEventOption) {
        this.capturePhaseEventOption = capturePhaseEventOption;
    }

    public boolean getPreventDefaultEventOption() {
        return preventDefaultEventOption;
    }

    public void setPreventDefaultEventOption(boolean preventDefaultEventOption) {
        this.preventDefaultEventOption = preventDefaultEventOption;
    }

    public boolean getStopPropagationEventOption() {
        return stopPropagationEventOption;
    }

    public void setStopPropagationEventOption(boolean stopPropagationEventOption) {
        this.stopPropagationEventOption = stopPropagationEventOption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyEvent)) return false;
        KeyEvent other = (KeyEvent) o;
        // Only name and enabled are compared, so two handlers with equal names but different other
        // settings are equal.
        return enabled == other.enabled && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled);
    }

    /**
     * The name; the client reports a matched key event by this string.
     */
    @Override
    public String toString() {
        return name;
    }
}
