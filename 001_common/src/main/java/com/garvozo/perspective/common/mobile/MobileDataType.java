/*
 * Maps native mobile data type keys to helpers that hold a handler script name and convert
 * incoming JSON into Python objects. Every lookup goes through one immutable map built when the
 * class loads, so results stay fixed, and the private constructor prevents instances.
 */
package com.garvozo.perspective.common.mobile;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

public class MobileDataType {

    public static final String ACCELEROMETER_TYPE = "native/accelerometer";
    public static final String BARCODE_TYPE = "native/barcode";
    public static final String BLUETOOTH_TYPE = "native/bluetooth";
    public static final String NFC_TYPE = "native/ndef";
    public static final String IMAGE_TYPE = "native/image";

    // Define new handler function names/aliases
    public static final String BARCODE_SCRIPT = "onBarcodeDataReceived";
    public static final String BLUETOOTH_SCRIPT = "onBluetoothReceived";
    public static final String ACCELEROMETER_SCRIPT = "onAccelerometerDataReceived";
    public static final String NFC_SCRIPT = "onNdefDataReceived";
    public static final String IMAGE_SCRIPT = "onImageDataReceived";

    private MobileDataType() {}

    // Add new data types here with mapping to the name of the python handler function
    private static final Map<String, MobileDataHelper> typePairs = ImmutableMap.of(
            BARCODE_TYPE,       new MobileDataHelper(BARCODE_SCRIPT),
            BLUETOOTH_TYPE,     new MobileDataHelper(BLUETOOTH_SCRIPT),
            NFC_TYPE,           new NfcNdefMobileDataHelper(NFC_SCRIPT),
            ACCELEROMETER_TYPE, new MobileDataHelper(ACCELEROMETER_SCRIPT)
    );

    /**
     * Scans the map values for a helper whose script name matches exactly, in the map's insertion
     * order. For example, "onNdefDataReceived" yields "native/ndef", and any name not registered
     * in the map yields empty.
     */
    public static Optional<String> typeKeyForScriptName(@Nonnull String handlerName) {
        return typePairs.entrySet()
                .stream()
                .filter(e -> e.getValue().scriptName().equals(handlerName))
                .map(entry -> entry.getKey())
                .findFirst();
    }

    /**
     * Looks the key up twice, once to test and once to read. A key that is not registered gives
     * empty instead of throwing.
     */
    public static Optional<String> scriptNameForType(@Nonnull String typeKey) {
        if (typePairs.get(typeKey) != null)
            return Optional.of(typePairs.get(typeKey).scriptName());
        else
            return Optional.empty();
    }

    /**
     * Returns a copy, so callers cannot change the registered keys through the result.
     */
    public static Set<String> types() {
        return ImmutableSet.copyOf(typePairs.keySet());
    }

    public static Set<MobileDataHelper> handlers() {
        return ImmutableSet.copyOf(typePairs.values());
    }

    /**
     * For NFC_TYPE this returns the NfcNdefMobileDataHelper subclass, so calling toPy on the
     * result parses NFC messages instead of doing the plain conversion.
     */
    public static Optional<MobileDataHelper> helperForType(String type) {
        return Optional.ofNullable(typePairs.get(type));
    }
}
