// Stand-in for the host platform's com.garvozo.ignition.common.PyUtilities (not in the repository).
package com.garvozo.ignition.common;

public class PyUtilities {
}
