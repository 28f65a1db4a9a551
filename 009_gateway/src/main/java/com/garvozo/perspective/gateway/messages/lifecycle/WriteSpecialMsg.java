package com.garvozo.perspective.gateway.messages.lifecycle;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * This message is for writing values to "special" paths: ones that are reserved for client push. Basically, if a
 * client writes to one of these paths (no other quantified path), it needs to pass through the gateway for processing
 * via the permission or docs support.
 */
public class WriteSpecialMsg {
    /**
     * Protocol name that routes this message to its handler.
     */
    public static final String PROTOCOL = "write-special";

    // implemented as a whitelist instead of a blacklist of writable values
    public static final Set<String> PATH_WHITELIST = Collections.unmodifiableSet(
        Sets.newHashSet(
            "gateway.address", "device.timezone", "device.type", "device.identifier",
            "device.accelerometer", "geolocation.permissionGranted", "geolocation.data"
        )
    );


    /**
     * The path is compared against PATH_WHITELIST.
     */
    public String path;
    /**
     * The value arrives as raw JSON text and is not parsed here.
     */
    public String valueJson;
}
