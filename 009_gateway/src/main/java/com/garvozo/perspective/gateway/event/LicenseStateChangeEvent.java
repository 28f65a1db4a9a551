/*
 * Carries a single license state reference, set once by the constructor and exposed as a final
 * field.
 */
package com.garvozo.perspective.gateway.event;

import com.garvozo.perspective.gateway.PerspectiveLicenseState;

public class LicenseStateChangeEvent {
    public final PerspectiveLicenseState licenseState;

    public LicenseStateChangeEvent(PerspectiveLicenseState licenseState) {
        this.licenseState = licenseState;
    }
}
