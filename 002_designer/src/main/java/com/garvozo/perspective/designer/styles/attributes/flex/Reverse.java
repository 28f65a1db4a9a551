/*
 * Lets enum values report a reversed partner, with static helpers that accept any enum and fall
 * back for ones not implementing the interface.
 */
package com.garvozo.perspective.designer.styles.attributes.flex;

/**
 * Adds method for getting the reverse flex value of a given value, if one exists.
 */
public interface Reverse {

    String getReverse();

    boolean isReversed();

    boolean isReversable();


    /**
     * Enums that do not implement Reverse return their own name; null fails instanceof and then
     * throws NullPointerException on name().
     */
    static String reverse(final Enum<?> enumValue) {
        if (enumValue instanceof Reverse) {
            return ((Reverse) enumValue).getReverse();
        } else {
            return enumValue.name();
        }
    }

    /**
     * Unlike reverse, a null argument returns false here.
     */
    static boolean isReversable(final Enum<?> enumValue) {
        if (enumValue instanceof Reverse) {
            return ((Reverse) enumValue).isReversable();
        } else {
            return false;
        }
    }

    static boolean isReversed(final Enum<?> enumValue) {
        if (enumValue instanceof Reverse) {
            return ((Reverse) enumValue).isReversed();
        } else {
            return false;
        }
    }

}
