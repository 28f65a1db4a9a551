package com.garvozo.perspective.designer.action;

/**
 * Common base of the config key sets of the actions that run on the native app (barcode scan, NFC,
 * accelerometer, workstation mode). Each of those actions names its own keys, which it keeps in the
 * action's nested "config" object.
 */
interface NativeActionConfigKey {
}
