package com.garvozo.perspective.gateway.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public class NativeDevice {
    /**
     * A HTTP session attribute containing the mobile brokered auth challenge.
     */
    public static final String SESSION_CHALLENGE_ATTRIBUTE = "perspective.mobile.challenge";

    /**
     * The {@code User-Agent} HTTP request header sent by the device.
     */
    final String userAgent;

    /**
     * The {@code client-timezone} HTTP request header sent by the device that represents the TZ Id of the
     * connected device.
     */
    final String timeZoneId;

    /**
     * The {@code device-id} HTTP request header sent by the device that represents the current device. Empty when
     * the header is missing.
     */
    final String id;

    /**
     * The {@code device-type} HTTP request header sent by the device that represents the type of device (iOS,
     * Android, workstation, designer)
     */
    final String type;

    /**
     * The {@code version-code} HTTP request header sent by native clients that sends the current build version
     * code. Zero when the header is missing.
     */
    final int versionCode;

    /**
     * The current challenge to be used for brokered auth token validation on Android and iOS.
     */
    @Nullable
    private String challenge;

    /**
     * True when the provided session challenge response is good
     */
    private boolean isValidMobile = false;

    /**
     * True when the provided workstation challenge response is good
     */
    private boolean isValidWorkstation = false;

    private NativeDevice(String userAgent,
                        String timeZoneId,
                        String id,
                        String type,
                        int versionCode,
                        @Nullable String challenge) {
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

    /**
     * Brokered auth needs a prior valid mobile challenge response and a build newer than the
     * platform threshold: Android above 23, iOS above 25. A versionCode of 23 on Android or 25 on
     * iOS is not brokered.
     */
    boolean isBrokeredAuth() {
        return isValidMobile && (
            ("android".equalsIgnoreCase(type) && versionCode > 23) ||
                ("iOS".equalsIgnoreCase(type) && versionCode > 25));
    }

    void applyChallengeResponse(@Nullable String challengeResponse) {
        boolean valid = validate(challengeResponse);
        boolean isMobile = "android".equalsIgnoreCase(type) || "iOS".equalsIgnoreCase(type);
        boolean isWorkstation = "workstation".equalsIgnoreCase(type);

        // Logic here is literally "if it's valid, always set it valid. If it isn't valid, don't invalidate
        // if we already were valid".
        isValidMobile = isMobile && (isValidMobile || valid);
        isValidWorkstation = isWorkstation && (isValidWorkstation || valid);
    }

    private boolean validate(@Nullable String challengeResponse) {
        // false if we don't have a challenge or response
        if (challengeResponse == null || challenge == null || challenge.isBlank()) {
            return false;
        }

        // The server should receive a base64-encoded string, containing a UTF-8 string, and the decoded string
        // should match the current challenge.
        byte[] response = Base64.getUrlDecoder().decode(challengeResponse);
        String decoded = new String(response, 0, response.length, StandardCharsets.UTF_8);
        // Comparison is exact and case-sensitive against the decoded text.
        return challenge.equals(decoded);
    }

    public void updateChallenge(NativeDevice device) {
        // NOTE: a null challenge never unsets the current one
        if (device.challenge != null) {
            challenge = device.challenge;
        }
    }

    /**
     * Designer devices carry no challenge, so validate() is false for them and both validity flags
     * stay false.
     */
    public static NativeDevice forDesigner() {
        return new NativeDevice(
                "<designer>",
                "",
                "",
                "designer",
                0,
                null);
    }

    public static NativeDevice from(HttpServletRequest request) {
        // Get headers for an android/ios/desktop session, falling back to designer defaults when missing.
        String userAgent = request.getHeader("User-Agent");
        String timezoneId = request.getHeader("client-timezone");
        String deviceId = request.getHeader("device-id");
        String type = request.getHeader("device-type");
        String versionCodeString = request.getHeader("version-code");
        // A missing header becomes 0. A non-numeric value throws NumberFormatException and aborts
        // building the device.
        int versionCode = Integer.parseInt(Objects.requireNonNullElse(versionCodeString, "0"));
        // getSession() creates an HTTP session if none exists yet. A non-String attribute fails
        // the cast.
        String challenge = (String)request.getSession().getAttribute(SESSION_CHALLENGE_ATTRIBUTE);

        // Each missing header takes the designer value, so a bare request yields the same identity
        // as forDesigner() apart from any challenge stored in the session.
        return new NativeDevice(
                Objects.requireNonNullElse(userAgent, "<designer>"),
                Objects.requireNonNullElse(timezoneId, ""),
                Objects.requireNonNullElse(deviceId, ""),
                Objects.requireNonNullElse(type, "designer"),
                versionCode,
                challenge);
    }
}
