/*
 * Turns a platform license reading into a fixed snapshot of Perspective entitlements and uses it
 * to grant or refuse session permits. The constructor reads the license mode and, for activated
 * licenses, the per-client flags and session caps from the module license details; nothing is read
 * again afterwards. getPermit combines that snapshot with live session counts from the hook's
 * session monitor, fetched on every call. On Edge editions it also uses the configured
 * visualization method. Designer sessions always receive a permit, and other scopes are judged by
 * the snapshot's state.
 */
package com.garvozo.perspective.gateway;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.LicensePermit;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;

public class PerspectiveLicenseState {

    /**
     * Keys looked up in the module license details. The "-sessions" keys hold integer caps and the
     * others hold true/false flags.
     */
    private static final String MOBILE_ALLOWED_KEY = "mobile";
    private static final String MAX_MOBILE_SESSION_COUNT_KEY = "mobile-sessions";
    private static final String WORKSTATION_ALLOWED_KEY = "workstation";
    private static final String MAX_WORKSTATION_SESSION_COUNT_KEY = "workstation-sessions";
    private static final String BROWSER_ALLOWED_KEY = "browser";
    private static final String MAX_BROWSER_SESSION_COUNT_KEY = "browser-sessions";
    private static final String MAX_SESSION_COUNT_KEY = "sessions";

    private static final LoggerEx LOG = PerspectiveModule.getLogger("LicenseState");

    /**
     * Gives getPermit access to the session monitor and to gateway system properties at permit
     * time.
     */
    private final GatewayHook hook;
    private final State state;
    /**
     * Set only for trial licenses and null otherwise; a null expiration makes the trial's
     * remaining time 0.
     */
    private final @Nullable Date expiration;
    private final boolean mobileAllowed;
    private final boolean browserAllowed;
    private final boolean workstationAllowed;
    private final boolean isLegacyLicense;
    /**
     * Caps use -1 for "no limit", both when the license is not activated and when a key is missing
     * or not a number. Every cap check in getPermit skips a negative cap.
     */
    private final int maxSessionCount;
    private final int maxMobileSessionCount;
    private final int maxBrowserSessionCount;
    private final int maxWorkstationSessionCount;

    /**
     * All values start at the no-license defaults and are replaced only inside the switch. A null
     * license, or any mode other than Trial or Activated, therefore yields noLicense with no
     * client types allowed and no caps.
     */
    PerspectiveLicenseState(GatewayHook hook, LicenseState license) {
        this.hook = hook;

        State state = State.noLicense;
        Date expiration = null;

        boolean mobileAllowed = false;
        boolean browserAllowed = false;
        boolean workstationAllowed = false;

        boolean isLegacyLicense = false;
        int maxSessions = -1;
        int maxMobileSessions = -1;
        int maxBrowserSessions = -1;
        int maxWorkstationSessions = -1;

        if (license != null) {

            switch (license.getLicenseMode()) {
                case Trial:
                {
                    // Trial licenses leave the flags false and the caps at -1. The trial branch of
                    // getPermit does not read the flags, and only its Edge check reads
                    // maxSessionCount.
                    state = license.isTrialExpired() ? State.trialExpired : State.trial;
                    expiration = license.getTrialExpirationDate();
                    break;
                }
                case Activated:
                {
                    state = State.activated;

                    // Defaults apply only when a key is absent: mobile and browser are allowed by
                    // default, and workstation is not.
                    mobileAllowed = extractBoolean(license, MOBILE_ALLOWED_KEY, true);
                    browserAllowed = extractBoolean(license, BROWSER_ALLOWED_KEY, true);
                    workstationAllowed = extractBoolean(license, WORKSTATION_ALLOWED_KEY, false);

                    // A license with mobile=true and no browser key counts as legacy. Such a
                    // license also gets browserAllowed true from the default above.
                    isLegacyLicense = isLegacyLicense(license);

                    maxSessions = extractInt(license, MAX_SESSION_COUNT_KEY);
                    maxMobileSessions = extractInt(license, MAX_MOBILE_SESSION_COUNT_KEY);
                    maxBrowserSessions = extractInt(license, MAX_BROWSER_SESSION_COUNT_KEY);
                    maxWorkstationSessions = extractInt(license, MAX_WORKSTATION_SESSION_COUNT_KEY);
                    break;
                }
            }

        }

        this.state = state;
        this.expiration = expiration;
        this.mobileAllowed = mobileAllowed;
        this.browserAllowed = browserAllowed;
        this.workstationAllowed = workstationAllowed;
        this.isLegacyLicense = isLegacyLicense;

        this.maxSessionCount = maxSessions;
        this.maxBrowserSessionCount = maxBrowserSessions;
        this.maxMobileSessionCount = maxMobileSessions;
        this.maxWorkstationSessionCount = maxWorkstationSessions;
    }

    /**
     * Missing or unparseable details give -1 through NumberUtils.toInt, which getPermit treats as
     * unlimited; for example "25" gives 25, while null or "ten" gives -1. The asserts record the
     * precondition that only the Activated branch calls this, where a module license exists.
     */
    private static int extractInt(LicenseState license, String key) {
        assert license.getLicenseMode() == LicenseMode.Activated;
        assert license.getModuleLicense() != null;

        String detail = license.getModuleLicense().getLicenseDetail(key);
        return NumberUtils.toInt(detail, -1);
    }

    /**
     * A present value is true only if it reads "true" in any letter case, so "TRUE" gives true and
     * "yes" gives false. Only a missing key falls back to defaultValue.
     */
    private static boolean extractBoolean(LicenseState license, String key, boolean defaultValue) {
        assert license.getLicenseMode() == LicenseMode.Activated;
        assert license.getModuleLicense() != null;

        String detail = license.getModuleLicense().getLicenseDetail(key);
        if (detail != null) {
            return Boolean.parseBoolean(detail.toLowerCase());
        } else {
            return defaultValue;
        }
    }

    /**
     * Reads the raw details instead of the extracted flags, so it can tell whether the browser key
     * exists at all, not just what its value is.
     */
    private static boolean isLegacyLicense(LicenseState license) {
        assert license.getLicenseMode() == LicenseMode.Activated;
        assert license.getLicenseMode() != null;

        return Boolean.parseBoolean(license.getModuleLicense().getLicenseDetail("mobile"))
            && (license.getModuleLicense().getLicenseDetail("browser") == null);
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the reason. The second permit
     * argument is true only in the two trial branches. The third carries the remaining trial
     * seconds there and -1 for designer and activated results.
     */
    public LicensePermit getPermit(SessionScope scope, boolean isMobile, boolean isWorkstation) {
        LicensePermit permit;

        // Designer sessions bypass the license state entirely, so they are granted even with no
        // license or an expired trial.
        if (scope == SessionScope.Designer) {
            LOG.trace("getPermit() -> designer");
            permit = new LicensePermit(true, false, -1, null);
        } else {
            switch (state) {
                case noLicense:
                    LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s) -> notLicensed", isMobile, isWorkstation);
                    permit = new LicensePermit(false, false, -1, LicensePermit.Reason.notLicensed);
                    break;
                case trial:
                {
                    long remaining = 0;
                    if (expiration != null) {
                        // Clamped at zero and truncated to whole seconds: an expiration 90,500 ms
                        // away gives 90, and one already past gives 0.
                        remaining = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, expiration.getTime() - System.currentTimeMillis()));
                    }

                    LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s) -> trial active, remaining=%ssec", isMobile, isWorkstation, remaining);

                    if (PlatformEdition.isEdge()) {
                        // On Edge, every session is counted regardless of client type.
                        long existingSessions = getSessionCount(Objects::nonNull);

                        // In trial state this is always -1, so the non-Vision branch below raises
                        // it to 2.
                        int allowedSessions = this.maxSessionCount;

                        EdgeSystemPropertiesRecord.Visualization visMethod = hook.getContext().getGatewayContext().getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);

                        // With Vision as the visualization method the allowance is 0, so any
                        // existing session causes a refusal. Otherwise the allowance is at least
                        // 2; for example, 3 sessions against an allowance of 2 is refused.
                        if (visMethod.equals(EdgeSystemPropertiesRecord.Visualization.VISION)) {
                            allowedSessions = 0;
                            LOG.trace("Edge Panel and visualization method is Vision");
                        } else if (allowedSessions < 2) {
                            allowedSessions = 2;
                        }

                        if (allowedSessions >= 0 && existingSessions > allowedSessions) {
                            LOG.tracef("Perspective sessions exceed allowed: %d > %d)", existingSessions, allowedSessions);
                            permit = new LicensePermit(false, true, remaining, LicensePermit.Reason.sessionsExceeded);
                            // Leaves the switch, skipping the grant below.
                            break;
                        }
                    }
                    permit = new LicensePermit(true, true, remaining, null);
                    break;
                }

                case trialExpired:
                    LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s) -> trial expired", isMobile, isWorkstation);
                    permit = new LicensePermit(false, true, 0, LicensePermit.Reason.trialExpired);
                    break;

                case activated:
                {
                    // A license with browser=false refuses plain browser clients but still lets
                    // mobile and workstation clients reach the later checks.
                    if (!browserAllowed && !isMobile && !isWorkstation) {
                        LOG.trace("getPermit(isMobile=false, isWorkstation=false) -> activated, but mobile or workstation only");
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.mobileOnly);
                        break;
                    }

                    if (!mobileAllowed && isMobile) {
                        LOG.trace("getPermit(isMobile=true) -> activated, but no mobile license");
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.browserOnly);
                        break;
                    }

                    if (!workstationAllowed && isWorkstation) {
                        LOG.trace("getPermit(isWorkstation=true) -> activated, but no workstation license");
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.noWorkstation);
                        break;
                    }

                    // Browser sessions are those that are neither valid mobile nor valid
                    // workstation. Each count uses the session collection's own classification,
                    // not the isMobile and isWorkstation arguments.
                    long mobileSessions = getSessionCount(s -> s.getSessionCollection().isValidMobile());
                    long browserSessions = getSessionCount(s -> !s.getSessionCollection().isValidMobile() && !s.getSessionCollection().isValidWorkstation());
                    long workstationSessions = getSessionCount(s -> s.getSessionCollection().isValidWorkstation());
                    long totalSessions = mobileSessions + browserSessions + workstationSessions;

                    int allowedSessions = this.maxSessionCount;

                    // Edge overrides the license cap. Vision forces 0, and any cap below 2,
                    // including -1 for unlimited, becomes 2; a cap of 10 stays 10.
                    if (PlatformEdition.isEdge()) {
                        EdgeSystemPropertiesRecord.Visualization visMethod = hook.getContext().getGatewayContext().getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);
                        if (visMethod.equals(EdgeSystemPropertiesRecord.Visualization.VISION)) {
                            allowedSessions = 0;
                            LOG.trace("Edge panel and visualization method is Vision");
                        } else if (allowedSessions < 2) {
                            allowedSessions = 2;
                        }
                    }

                    // Comparisons are strictly greater-than, so a cap of 5 with 5 counted sessions
                    // still passes and refusal begins at 6. The total cap is checked before the
                    // per-type caps, and every refusal uses the sessionsExceeded reason.
                    if (allowedSessions >= 0 && totalSessions > allowedSessions) {
                        LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s), activated, sessions exceeded (%d+%d) > %d)", isMobile, isWorkstation, mobileSessions, browserSessions, allowedSessions);
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.sessionsExceeded);
                        break;
                    }
                    if (maxMobileSessionCount >= 0 && mobileSessions > maxMobileSessionCount) {
                        LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s), activated, mobile sessions exceeded %d > %d)", isMobile, isWorkstation, mobileSessions, maxMobileSessionCount);
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.sessionsExceeded);
                        break;
                    }
                    if (maxWorkstationSessionCount >= 0 && workstationSessions > maxWorkstationSessionCount) {
                        LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s), activated, workstation sessions exceeded %d > %d)", isMobile, isWorkstation, workstationSessions, maxWorkstationSessionCount);
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.sessionsExceeded);
                        break;
                    }
                    if (maxBrowserSessionCount >= 0 && browserSessions > maxBrowserSessionCount) {
                        LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s), activated, browser exceeded %d > %d)", isMobile, isWorkstation, browserSessions, maxBrowserSessionCount);
                        permit = new LicensePermit(false, false, -1, LicensePermit.Reason.sessionsExceeded);
                        break;
                    }

                    LOG.tracef("getPermit(isMobile=%s, isWorkstation=%s), activated", isMobile, isWorkstation);
                    // Only this grant passes the legacy flag on to the permit.
                    permit = new LicensePermit(true, false, -1, null, isLegacyLicense);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown license state:" + state);
            }
        }

        return permit;
    }

    /**
     * Asks the session monitor afresh on each call, so counts reflect the sessions present at the
     * moment getPermit runs.
     */
    private long getSessionCount(Predicate<InternalSession> predicate) {
        return this.hook.getContext().getSessionMonitor().getSessionCount(predicate);
    }

    /**
     * Derived once in the constructor. noLicense also covers a null license and any mode other
     * than Trial and Activated.
     */
    enum State {
        trial,
        trialExpired,
        activated,
        noLicense
    }

}
