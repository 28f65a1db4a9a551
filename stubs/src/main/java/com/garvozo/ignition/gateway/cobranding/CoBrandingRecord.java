// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.CoBrandingRecord (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class CoBrandingRecord {

    private boolean enabled;
    private BrandColor backgroundColor;
    private BrandColor textColor;
    private BrandColor buttonColor;
    private BrandColor buttonTextColor;
    private byte[] logo;
    private String logoName;
    private LogoTypes logoType;
    private byte[] favicon;
    private String faviconName;
    private BrandDimension faviconSize;
    private byte[] appIcon;
    private String appIconName;
    private BrandDimension appIconSize;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BrandColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(BrandColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public BrandColor getTextColor() {
        return textColor;
    }

    public void setTextColor(BrandColor textColor) {
        this.textColor = textColor;
    }

    public BrandColor getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(BrandColor buttonColor) {
        this.buttonColor = buttonColor;
    }

    public BrandColor getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(BrandColor buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    public LogoTypes getLogoType() {
        return logoType;
    }

    public void setLogoType(LogoTypes logoType) {
        this.logoType = logoType;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }

    public String getFaviconName() {
        return faviconName;
    }

    public void setFaviconName(String faviconName) {
        this.faviconName = faviconName;
    }

    public BrandDimension getFaviconSize() {
        return faviconSize;
    }

    public void setFaviconSize(BrandDimension faviconSize) {
        this.faviconSize = faviconSize;
    }

    public byte[] getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppIconName() {
        return appIconName;
    }

    public void setAppIconName(String appIconName) {
        this.appIconName = appIconName;
    }

    public BrandDimension getAppIconSize() {
        return appIconSize;
    }

    public void setAppIconSize(BrandDimension appIconSize) {
        this.appIconSize = appIconSize;
    }
}
