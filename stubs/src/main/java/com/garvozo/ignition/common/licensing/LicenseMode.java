// Stand-in for the host platform's com.garvozo.ignition.common.licensing.LicenseMode (not in the repository).
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Unlicensed, Trial, Activated
}
