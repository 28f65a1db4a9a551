// Stand-in for the host platform's com.garvozo.ignition.common.licensing.LicenseState (not in the repository).
package com.garvozo.ignition.common.licensing;

import java.util.Date;

/** The platform's licence state for a module; the stand-in host hands out only the unlicensed state. */
public class LicenseState {
    private final LicenseMode licenseMode;

    private LicenseState(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    /** No key and no trial. */
    public static LicenseState unlicensed() {
        return new LicenseState(LicenseMode.Unlicensed);
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public boolean isTrialExpired() {
        return licenseMode != LicenseMode.Trial;
    }

    public Date getTrialExpirationDate() {
        return null;
    }

    /** The module's licence key details; none without a key. */
    public ModuleLicense getModuleLicense() {
        return null;
    }
}
