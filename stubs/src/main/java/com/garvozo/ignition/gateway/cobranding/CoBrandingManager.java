// Stand-in for the host platform's com.garvozo.ignition.gateway.cobranding.CoBrandingManager (not in the repository).
package com.garvozo.ignition.gateway.cobranding;

import com.garvozo.ignition.common.model.PlatformEdition;
public class CoBrandingManager {

    private volatile CoBrandingRecord record;

    /** Co-branding is offered on every edition except Edge and Maker. */
    public static boolean isEditionCompatible() {
        return !(PlatformEdition.isEdge() || PlatformEdition.isMaker());
    }

    /** The saved settings, or null before the first save. */
    public CoBrandingRecord getRecord() {
        return record;
    }

    public CoBrandingRecord createConfig() {
        return new CoBrandingRecord();
    }

    public void saveConfig(CoBrandingRecord record) {
        this.record = record;
    }

    public CoBrandingResource getResource() {
        return new CoBrandingResource(record);
    }
}
