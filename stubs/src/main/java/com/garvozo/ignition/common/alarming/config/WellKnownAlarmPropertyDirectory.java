// Stand-in for the host platform's com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory (not in the repository).
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

import java.util.Arrays;

/** Tells the properties the platform defines from user-defined (associated data) properties. */
public class WellKnownAlarmPropertyDirectory {

    public static boolean contains(Property<?> property) {
        return Arrays.asList(CommonAlarmProperties.ALL).contains(property);
    }
}
