/*
 * Describes the client device behind an HTTP request, built from request headers plus a challenge
 * string stored in the HTTP session. applyChallengeResponse checks a Base64url-encoded response
 * against that challenge and marks the device as a valid mobile (android or iOS type) or
 * workstation. isBrokeredAuth additionally requires a per-platform version code above a threshold.
 */
package com.garvozo.perspective.gateway.session;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nullable;

public class NativeDevice {
    public static final String SESSION_CHALLENGE_ATTRIBUTE = "perspective.mobile.challenge";

    final String id;
    final String timeZoneId;
    final String type;
    final String userAgent;
    final int versionCode;
    @Nullable
    private String challenge;

    private boolean isValidMobile = false;
    private boolean isValidWorkstation = false;

    private NativeDevice(String userAgent, String timeZoneId, String id, String type, int versionCode, @Nullable String challenge) {
        this.userAgent = userAgent;
        this.timeZoneId = timeZoneId;
        this.id = id;
        this.type = type;
        this.versionCode = versionCode;
        this.challenge = challenge;
    }

    public boolean isValidMobile() {
        return isValidMobile;
    }

    public boolean isValidWorkstation() {
        return isValidWorkstation;
    }

    boolean isBrokeredAuth() {
        // Example: android with versionCode 23 gives false and 24 gives true; iOS needs at least
        // 26. The device must also already be marked valid mobile.
        return isValidMobile && (("android".equalsIgnoreCase(type) && versionCode > 23) || ("iOS".equalsIgnoreCase(type) && versionCode > 25));
    }

    void applyChallengeResponse(@Nullable String challengeResponse) {
        boolean valid = validate(challengeResponse);
        boolean isMobile = "android".equalsIgnoreCase(type) || "iOS".equalsIgnoreCase(type);
        boolean isWorkstation = "workstation".equalsIgnoreCase(type);
        // Validity latches: once true, a later missing or wrong response keeps the flag set. Only
        // a type outside the matching set clears it.
        isValidMobile = isMobile && (isValidMobile || valid);
        isValidWorkstation = isWorkstation && (isValidWorkstation || valid);
    }

    private boolean validate(@Nullable String challengeResponse) {
        // A null response, a missing challenge or a blank challenge all fail validation instead of
        // matching.
        if (challengeResponse == null || challenge == null || challenge.isBlank()) {
            return false;
        }

        // A malformed Base64url string makes the decoder throw IllegalArgumentException, which is
        // not caught here. The decoded UTF-8 text must equal the challenge exactly.
        byte[] response = Base64.getUrlDecoder().decode(challengeResponse);
        String decoded = new String(response, 0, response.length, StandardCharsets.UTF_8);

        return challenge.equals(decoded);
    }

    public void updateChallenge(NativeDevice device) {
        // Only a non-null challenge overwrites, so merging a device without one keeps the current
        // challenge.
        if (device.challenge != null) {
            this.challenge = device.challenge;
        }
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public static NativeDevice forDesigner() {
        // Uses the same values that from() falls back to when headers are missing, so a request
        // without device headers looks like the designer.
        return new NativeDevice("<designer>", "", "", "designer", 0, null);
    }

    public static NativeDevice from(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        String timezoneId = request.getHeader("client-timezone");
        String deviceId = request.getHeader("device-id");
        String type = request.getHeader("device-type");
        String versionCodeString = request.getHeader("version-code");
        // A missing version-code header counts as 0; a non-numeric value throws
        // NumberFormatException.
        int versionCode = Integer.parseInt(Objects.requireNonNullElse(versionCodeString, "0"));
        // The no-argument getSession creates a session when none exists; the attribute may be
        // absent, which leaves the challenge null and makes every later validation fail.
        String challenge = (String) request
            .getSession()
            .getAttribute(NativeDevice.SESSION_CHALLENGE_ATTRIBUTE);
        return new NativeDevice(
            Objects.requireNonNullElse(userAgent, "<designer>"),
            Objects.requireNonNullElse(timezoneId, ""),
            Objects.requireNonNullElse(deviceId, ""),
            Objects.requireNonNullElse(type, "designer"),
            versionCode,
            challenge);
    }
}
