/*
 * Adds a co-branding settings tab to the Perspective config category and supplies the panel that
 * renders it. MENU_ENTRY is the tab object, and each call to its getPanel builds a new page for
 * the given component id. The page passes the script path and the name "perspectiveCoBranding" to
 * BasicReactPanel.
 */
package com.garvozo.perspective.gateway.web;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.perspective.gateway.GatewayHook;

import java.util.Arrays;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * The co-branding settings page under the Perspective config category. It is a React panel that reads and saves
 * the settings through the co-branding config routes.
 */
public class PerspectiveCoBrandingConfigPage extends BasicReactPanel {

    public static final IConfigTab MENU_ENTRY = new CoBrandingTab();

    public PerspectiveCoBrandingConfigPage(String id) {
        super(id, "/res/perspective/js/cobranding/perspectiveCoBranding.js", "perspectiveCoBranding");
    }

    private static class CoBrandingTab extends AbstractNamedTab implements IConfigTab {

        CoBrandingTab() {
            // The first argument is the tab's own name. The second is the category name, read from
            // the same category that getCategory returns, so the tab files under it. The third is
            // the bundle key for the shown title.
            super("co-branding", GatewayHook.PERSPECTIVE.getName(), "perspective.CoBranding.Nav.Title");
        }

        @Override
        public ConfigCategory getCategory() {
            return GatewayHook.PERSPECTIVE;
        }

        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new PerspectiveCoBrandingConfigPage(panelId);
        }

        @Override
        public Iterable<String> getSearchTerms() {
            // These words let searches find the tab, in addition to its title.
            return Arrays.asList("perspective", "branding", "co-branding", "logo", "favicon");
        }
    }
}
