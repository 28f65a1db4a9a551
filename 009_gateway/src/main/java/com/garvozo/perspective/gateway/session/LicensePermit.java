package com.garvozo.perspective.gateway.session;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.CamelCase;

/**
 * Represents whether a client session has been authorized by licensing.
 *
 * It indicates whether the session is permitted, and sometimes why it is not permitted.
 * It also indicates if the session is in trial mode, and what the remaining trial time is.
 */
public class LicensePermit {

    public final boolean permitted;
    public final boolean trial;
    public final long trialRemaining;
    public final Reason notPermittedReason;
    public final boolean isLegacyLicense;

    /**
     * Constant names are kept in camelCase because name() feeds the JSON "reason" value. Renaming
     * a constant changes the text the client receives.
     */
    public enum Reason {
        trialExpired,
        sessionsExceeded,
        mobileOnly,
        noWorkstation,
        browserOnly,
        notLicensed
    }

    /**
     * Construct a permit.
     *
     * @param permitted true if the session is permitted
     * @param trial true if the session is in trial mode
     * @param trialRemaining the remaining trial time
     * @param notPermittedReason if the session is not permitted, this is the reason
     */
    public LicensePermit(boolean permitted, boolean trial, long trialRemaining, Reason notPermittedReason) {
        // Defaults isLegacyLicense to false.
        this(permitted, trial, trialRemaining, notPermittedReason, false);
    }

    /**
     * Construct a permit.
     *
     * @param permitted true if the session is permitted
     * @param trial true if the session is in trial mode
     * @param trialRemaining the remaining trial time
     * @param notPermittedReason if the session is not permitted, this is the reason
     * @param isLegacyLicense true if the permit comes from a legacy license
     */
    public LicensePermit(boolean permitted, boolean trial, long trialRemaining, Reason notPermittedReason, boolean isLegacyLicense) {
        this.permitted = permitted;
        this.trial = trial;
        this.trialRemaining = trialRemaining;
        this.notPermittedReason = notPermittedReason;
        this.isLegacyLicense = isLegacyLicense;
    }


    /**
     * Produce a JsonObject representing this permit.
     *
     * The trial remaining time is only included when it is not negative, and the reason
     * only when one is set.
     *
     * @return this permit in {@code JsonObject} form suitable for transmission to / consumption by the client.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("permitted", permitted);
        obj.addProperty("trial", trial);
        // Zero is still sent; only negative values are dropped.
        if (trialRemaining >= 0)
            obj.addProperty("trialRemaining", trialRemaining);
        if (notPermittedReason != null)
            obj.addProperty("reason", CamelCase.camelCaseToCss(notPermittedReason.name()));

        // isLegacyLicense is always included, whether or not the session is permitted.
        obj.addProperty("isLegacyLicense", isLegacyLicense);
        return obj;
    }
}
