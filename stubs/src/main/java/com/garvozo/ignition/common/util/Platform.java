// Stand-in for the host platform's com.garvozo.ignition.common.util.Platform (not in the repository).
package com.garvozo.ignition.common.util;

import java.util.Locale;

public enum Platform {
    WINDOWS_X86(OperatingSystem.WINDOWS),
    WINDOWS_X64(OperatingSystem.WINDOWS),
    MAC_X64(OperatingSystem.OSX),
    MAC_AARCH64(OperatingSystem.OSX),
    LINUX_X86(OperatingSystem.LINUX),
    LINUX_X64(OperatingSystem.LINUX),
    LINUX_ARM(OperatingSystem.LINUX),
    LINUX_AARCH64(OperatingSystem.LINUX);

    public enum OperatingSystem {
        WINDOWS, OSX, LINUX
    }

    private final OperatingSystem operatingSystem;

    Platform(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public static Platform getCurrent() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");
        boolean x64 = arch.contains("64");
        if (os.startsWith("windows")) {
            return x64 ? WINDOWS_X64 : WINDOWS_X86;
        } else if (os.startsWith("mac")) {
            return arm64 ? MAC_AARCH64 : MAC_X64;
        } else if (arm64) {
            return LINUX_AARCH64;
        } else if (arch.startsWith("arm")) {
            return LINUX_ARM;
        }
        return x64 ? LINUX_X64 : LINUX_X86;
    }
}
