// Stand-in for the host platform's com.garvozo.ignition.common.Base64 (not in the repository).
package com.garvozo.ignition.common;

public class Base64 {
}
