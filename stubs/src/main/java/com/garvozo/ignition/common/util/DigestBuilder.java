// Stand-in for the host platform's com.garvozo.ignition.common.util.DigestBuilder (not in the repository).
package com.garvozo.ignition.common.util;

public class DigestBuilder {
}
