// Stand-in for the host platform's com.garvozo.ignition.gateway.model.IgnitionWebApp (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.wicket.Page;
import org.apache.wicket.core.request.mapper.MountedMapper;
import org.apache.wicket.protocol.http.WebApplication;

/**
 * The gateway's web interface application. Records the pages modules mount.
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
        return null;
    }

    @Override
    public <T extends Page> MountedMapper mountPage(String path, Class<T> pageClass) {
        mountedPages.put(path, pageClass);
        return new MountedMapper(path, pageClass);
    }

    public Map<String, Class<? extends Page>> getMountedPages() {
        return Map.copyOf(mountedPages);
    }
}
