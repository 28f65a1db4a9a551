// Stand-in for the host program's gateway (not in the repository): serves the modules' mounted resources under /res/.
package com.garvozo.ignition.host;

import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers {@code /res/<alias>/<path>} with the file {@code <path>} of the mounted resource folder of the module whose
 * mount path alias (or id) is {@code <alias>}, read through its hook's class loader, after handing the path to the
 * hook's {@code onMountedResourceRequest}.
 */
class MountedResourceServlet extends HttpServlet {

    private final GatewayContext context;

    MountedResourceServlet(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        int slash = path.indexOf('/', 1);
        for (GatewayModule module : context.getModuleManager().getModules()) {
            AbstractGatewayModuleHook hook = module.getHook();
            String alias = hook.getMountPathAlias().orElse(module.getId());
            if (slash < 0 || hook.getMountedResourceFolder().isEmpty() || !path.substring(1, slash).equals(alias)) {
                continue;
            }
            String resourcePath = path.substring(slash + 1);
            URL resource = hook.getClass().getClassLoader()
                .getResource(hook.getMountedResourceFolder().get() + "/" + resourcePath);
            if (resource != null) {
                hook.onMountedResourceRequest(resourcePath, resp);
                resp.setContentType(getServletContext().getMimeType(resourcePath));
                try (InputStream in = resource.openStream()) {
                    in.transferTo(resp.getOutputStream());
                }
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
