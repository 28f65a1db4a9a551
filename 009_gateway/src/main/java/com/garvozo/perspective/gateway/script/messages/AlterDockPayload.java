/*
 * Carries the settings for altering a dock: its id plus a raw JSON config, with four enums
 * covering the dock's display, content, anchor and handle options. Each enum constant prints as
 * the string the client uses, and coerce parses text back into a constant regardless of case,
 * rejecting anything else with a message that lists the accepted strings.
 */
package com.garvozo.perspective.gateway.script.messages;

import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Arrays;

public class AlterDockPayload {

    /**
     * toString returns the client string, so ONDEMAND prints as "onDemand"; coerce relies on each
     * such string uppercasing to exactly its constant name.
     */
    public enum AlterDockActionDisplayConfig {
        VISIBLE("visible"),
        ONDEMAND("onDemand"),
        AUTO("auto");

        private String display;

        AlterDockActionDisplayConfig(String display) {
            this.display = display;
        }

        @Override
        public String toString() {
            return display;
        }

        public static AlterDockActionDisplayConfig coerce(String display) {
            try {
                // Uppercasing makes the match case-insensitive: "onDemand", "ondemand" and
                // "ONDEMAND" all reach ONDEMAND. A null argument throws NullPointerException here,
                // which the catch does not wrap.
                return AlterDockActionDisplayConfig.valueOf(display.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Arrays.toString uses the overridden toString, so the message lists client
                // strings such as [visible, onDemand, auto]; the original exception is kept as the
                // cause.
                throw new IllegalArgumentException("'display' must be one of the following values: " + Arrays.toString(AlterDockActionDisplayConfig.values()), e);
            }
        }
    }

    public enum AlterDockActionContentConfig {
        PUSH("push"),
        COVER("cover"),
        AUTO("auto");

        private String content;

        AlterDockActionContentConfig(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }

        public static AlterDockActionContentConfig coerce(String content) {
            try {
                return AlterDockActionContentConfig.valueOf(content.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("'content' must be one of the following values: " + Arrays.toString(AlterDockActionContentConfig.values()), e);
            }
        }
    }

    public enum AlterDockActionAnchorConfig {
        FIXED("fixed"),
        SCROLLABLE("scrollable");

        private String anchor;

        AlterDockActionAnchorConfig(String anchor) {
            this.anchor = anchor;
        }

        @Override
        public String toString() {
            return anchor;
        }

        public static AlterDockActionAnchorConfig coerce(String anchor) {
            try {
                return AlterDockActionAnchorConfig.valueOf(anchor.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("'anchor' must be one of the following values: " + Arrays.toString(AlterDockActionAnchorConfig.values()), e);
            }
        }
    }

    public enum AlterDockActionHandleConfig {
        SHOW("show"),
        HIDE("hide"),
        /**
         * coerce("autoHide") reaches this constant because "AUTOHIDE" is its exact name.
         */
        AUTOHIDE("autoHide");

        private String handle;

        AlterDockActionHandleConfig(String handle) {
            this.handle = handle;
        }

        @Override
        public String toString() {
            return handle;
        }

        public static AlterDockActionHandleConfig coerce(String handle) {
            try {
                return AlterDockActionHandleConfig.valueOf(handle.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("'handle' must be one of the following values: " + Arrays.toString(AlterDockActionHandleConfig.values()), e);
            }
        }
    }

    public String id;
    public JsonObject config;
}
