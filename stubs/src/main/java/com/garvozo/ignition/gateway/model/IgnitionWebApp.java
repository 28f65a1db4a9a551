// Stand-in for the host platform's com.garvozo.ignition.gateway.model.IgnitionWebApp (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.garvozo.ignition.gateway.web.pages.ConfigPage;
import com.garvozo.ignition.gateway.web.pages.StatusPage;

import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.core.request.mapper.MountedMapper;
import org.apache.wicket.protocol.http.WebApplication;

/**
 * The gateway's web interface application, served under /web/: the host's status and config pages, and the pages
 * modules mount (recorded before the application starts, mounted when it does).
 */
public class IgnitionWebApp extends WebApplication {

    private final GatewayContext context;
    private final Map<String, Class<? extends Page>> mountedPages = new ConcurrentHashMap<>();

    public IgnitionWebApp(GatewayContext context) {
        this.context = context;
    }

    public GatewayContext getContext() {
        return context;
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return StatusPage.class;
    }

    @Override
    public RuntimeConfigurationType getConfigurationType() {
        return RuntimeConfigurationType.DEPLOYMENT;
    }

    @Override
    protected void init() {
        super.init();
        super.mountPage("/status/#{tab}", StatusPage.class);
        super.mountPage("/config/${tab}", ConfigPage.class);
        mountedPages.forEach(super::mountPage);
    }

    /**
     * Unlike Wicket's WebApplication.mountPage, this mounts nothing at once; only pages recorded
     * before init get mounted.
     */
    @Override
    public <T extends Page> MountedMapper mountPage(String path, Class<T> pageClass) {
        mountedPages.put(path, pageClass);
        return new MountedMapper(path, pageClass);
    }
}
