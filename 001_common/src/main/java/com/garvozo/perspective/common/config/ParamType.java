/*
 * Direction of a parameter; inout counts as both in and out.
 */
package com.garvozo.perspective.common.config;

public enum ParamType {
    input, output, inout;

    public boolean isIn() {
        return this == input || this == inout;
    }

    public boolean isOut() {
        return this == output || this == inout;
    }
}
