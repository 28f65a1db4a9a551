// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.CoBrandingResource (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

public class CoBrandingResource {

    private final CoBrandingRecord record;

    /** The co-branding settings as served to clients. */
    public CoBrandingResource(CoBrandingRecord record) {
        this.record = record;
    }

    public boolean enabled() {
        return record != null && record.isEnabled();
    }

    public byte[] favicon() {
        return record == null ? null : record.getFavicon();
    }

    public byte[] appIcon() {
        return record == null ? null : record.getAppIcon();
    }

    public BrandDimension getFaviconBrandDimension() {
        return record == null ? null : record.getFaviconSize();
    }

    public BrandDimension getAppIconBrandDimension() {
        return record == null ? null : record.getAppIconSize();
    }
}
