// Stand-in for the host platform's com.garvozo.ignition.client.util.ClipboardUtil (not in the repository).
package com.garvozo.ignition.client.util;

public class ClipboardUtil {
}
