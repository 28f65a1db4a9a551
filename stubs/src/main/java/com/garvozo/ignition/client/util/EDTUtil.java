// Stand-in for the host platform's com.garvozo.ignition.client.util.EDTUtil (not in the repository).
package com.garvozo.ignition.client.util;

public class EDTUtil {
}
