// Stand-in for the host platform's gateway config pages (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;

import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * The gateway's config section: at /web/config/{category}.{name} the panel of that config tab of a module.
 */
public class ConfigPage extends StatusPage {

    public ConfigPage(PageParameters parameters) {
        super(parameters, AbstractGatewayModuleHook::getConfigPanels);
    }
}
