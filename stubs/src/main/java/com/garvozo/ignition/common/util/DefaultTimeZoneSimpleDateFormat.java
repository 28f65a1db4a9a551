// Stand-in for the host platform's com.garvozo.ignition.common.util.DefaultTimeZoneSimpleDateFormat (not in the repository).
package com.garvozo.ignition.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** A SimpleDateFormat that formats in the JVM's default time zone as it is when the format is made. */
public class DefaultTimeZoneSimpleDateFormat extends SimpleDateFormat {

    public DefaultTimeZoneSimpleDateFormat(String pattern) {
        super(pattern);
        setTimeZone(TimeZone.getDefault());
    }
}
