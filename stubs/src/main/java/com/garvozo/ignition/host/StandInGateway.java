// Stand-in for the host program's gateway (not in the repository): loads a module's gateway hook and serves it on 127.0.0.1.
package com.garvozo.ignition.host;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ProjectFolder;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.adapter.PyObjectAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's part of a module's life: builds the gateway context over a project folder, calls the hook's
 * {@code setup}, then {@code startup} with an unlicensed state, serves the servlets the hook added under
 * {@code /system/<name>} and its routes under {@code /data/<alias>/}, and calls {@code shutdown} when stopped.
 * Designers connect and call the module's RPC handler through {@code /system/gateway/} ({@link DesignerConnectionServlet}).
 * <p>
 * Usage: {@code StandInGateway <project folder>}; the port comes from the system property {@code gateway.port}
 * (default 8088), the hook class from {@code gateway.hook}.
 */
public class StandInGateway {

    private static final Logger log = LoggerFactory.getLogger("StandInGateway");

    public static final String MODULE_ID = "com.garvozo.perspective";

    private final IgnitionGateway context;
    private final AbstractGatewayModuleHook hook;
    private final RouteGroup routes = new RouteGroup();
    private final Path dataDir;
    private Server server;

    public StandInGateway(Path projectDir, String hookClass) throws IOException, ReflectiveOperationException {
        ProjectManager projects = new ProjectManager();
        RuntimeProject project = new RuntimeProject(projectDir.getFileName().toString());
        ProjectFolder.read(projectDir).forEach(project::createResource);
        projects.putProject(project);

        this.dataDir = Files.createTempDirectory("gateway-data");
        this.context = new IgnitionGateway(dataDir.toFile()) {
            {
                projectManager = projects;
                scriptManager = new ScriptManager();
                tagManager = new TagManager();
                namedQueryManager = new NamedQueryManager(projects::getProject);
                idpAdapterManager = new IdpAdapterManager();
            }
        };
        IgnitionGateway.set(context);
        context.getAlarmManager().load(projectDir.resolve("alarms.json"));
        context.getTagManager().load(projectDir.resolve("tags.json"));
        context.getLocalizationManager().load(projectDir.resolve("translations.json"));
        this.hook = (AbstractGatewayModuleHook) Class.forName(hookClass).getConstructor().newInstance();
        context.getModuleManager().addModule(new GatewayModule(MODULE_ID, new ModuleInfo(), hook, new ModuleState()));
    }

    public IgnitionGateway getContext() {
        return context;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }

    /** Runs setup and startup, then serves the module on 127.0.0.1 at the given port (0 picks a free one). */
    public int start(int port) throws Exception {
        // Jython starts (and resets its object adapter) before the module adds its own adapter; JSON values reach scripts as dicts
        PySystemState.initialize();
        Py.getAdapter().addPreClass(new PyObjectAdapter() {
            @Override
            public boolean canAdapt(Object o) {
                return o instanceof JsonElement;
            }

            @Override
            public PyObject adapt(Object o) {
                return o instanceof JsonObject ? new PyJsonObjectAdapter((JsonObject) o) : TypeUtilities.gsonToPy((JsonElement) o);
            }
        });
        log.info("setup: calling {}.setup", hook.getClass().getName());
        hook.setup(context);
        context.getScriptManager().addScriptModule("system.util", new GatewaySystemUtilities(context), null);
        hook.initializeScriptManager(context.getScriptManager());
        log.info("startup: calling {}.startup with an unlicensed state", hook.getClass().getName());
        // This stub always starts the hook with an unlicensed state, whereas the real host passes
        // the gateway's current license state, so code in the module that only runs when licensed
        // is never reached here.
        hook.startup(LicenseState.unlicensed());
        hook.mountRouteHandlers(routes);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        context.getWebResourceManager().getServlets()
            .forEach((name, servlet) -> handler.addServlet(servlet, "/system/" + name + "/*"));
        handler.addServlet(new ServletHolder(new DesignerConnectionServlet(context, hook)), "/system/gateway/*");
        String alias = hook.getMountPathAlias().orElse(MODULE_ID);
        ServletHolder dataRoutes = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // the raw path below the mount: the routes decode each segment, so an encoded slash stays in its segment
                String path = req.getRequestURI().substring(req.getContextPath().length() + req.getServletPath().length());
                resp.setCharacterEncoding("UTF-8");
                if (!routes.dispatch(path, req, resp)) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });
        // multipart bodies (uploads, form submissions) are read into the gateway's data folder
        dataRoutes.getRegistration().setMultipartConfig(new MultipartConfigElement(dataDir.toString()));
        handler.addServlet(dataRoutes, "/data/" + alias + "/*");
        // the web interface (the host's status and config pages, the pages the hook mounts) and the mounted resources
        FilterHolder web = new FilterHolder(new WicketFilter(context.getWebResourceManager().getWebApplication()));
        web.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/web/*");
        handler.addFilter(web, "/web/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new MountedResourceServlet(context)), "/res/*");
        server.setHandler(handler);
        server.start();
        int bound = connector.getLocalPort();
        log.info("serving on http://127.0.0.1:{}/ (servlets under /system/, routes under /data/{}/)", bound, alias);
        return bound;
    }

    public void stop() throws Exception {
        log.info("shutdown: calling {}.shutdown", hook.getClass().getName());
        hook.shutdown();
        if (server != null) {
            server.stop();
        }
        FileUtils.deleteQuietly(dataDir.toFile());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StandInGateway <project folder>");
            System.exit(2);
        }
        StandInGateway gateway = new StandInGateway(Paths.get(args[0]).toAbsolutePath().normalize(),
            System.getProperty("gateway.hook", "com.garvozo.perspective.gateway.GatewayHook"));
        gateway.start(Integer.getInteger("gateway.port", 8088));
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                gateway.stop();
            } catch (Exception e) {
                log.error("shutdown failed", e);
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
