// Stand-in for the host platform's com.garvozo.ignition.gateway.util.MimeTypeUtils (not in the repository).
package com.garvozo.ignition.gateway.util;

public class MimeTypeUtils {
}
