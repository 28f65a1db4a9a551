// Stand-in for the host platform's com.garvozo.ignition.client.icons.SvgIconUtil (not in the repository).
package com.garvozo.ignition.client.icons;

public class SvgIconUtil {
}
