// Stand-in for JxBrowser's com.teamdev.jxbrowser.os.Environment (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.os;

import java.util.Locale;

public final class Environment {
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private Environment() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isWindows64() {
        return isWindows() && ARCH.contains("64");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }
}
